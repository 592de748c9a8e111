/*
 * Screen shown before pairing. It offers a QR scan that logs the computer in and a refresh that
 * reads the paired device and passes its addresses and port to the socket manager. The scan path
 * checks the network, then the camera permission (a grant also starts the scanner), then parses
 * the JSON scan result and runs a QR login. The login outcome is shown as a toast and reported to
 * analytics. Both background results reach the UI thread only while the fragment still has an
 * activity, and both use one non-cancelable progress dialog created in onActivityCreated.
 */
package com.obtazo.swiftlink.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.swiftlink.APShareException;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.ga.GAManager;
import com.obtazo.swiftlink.ga.UMengManager;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.pair.activity.ScanActivity;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.service.CommonResultListener;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.util.DialogUtil;
import com.obtazo.swiftlink.util.NetStateUtil;
import com.obtazo.swiftlink.util.PermissionUtil;
import com.obtazo.swiftlink.util.ToastUtil;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class PairFragment extends Fragment {
    private Logger Log4j = Logger.getLogger(PairFragment.class);
    /**
     * The only request code here; onActivityResult and onRequestPermissionsResult both depend on
     * it.
     */
    private static final int REQUEST_SCAN = 0;

    /**
     * Shown during both the refresh and the QR login. It is non-cancelable, so only the result
     * handlers dismiss it.
     */
    private ProgressDialog mProgressDialog;
    private TextView mTxtDownload;

    public static PairFragment newInstance() {
        PairFragment fragment = new PairFragment();
        return fragment;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pair, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mTxtDownload = view.findViewById(R.id.txtDownload);

        String html = getString(R.string.download_pc_app);
        // Finds where the site name starts in the localized text, so that only that stretch
        // becomes a link.
        int start = html.indexOf("download.example");
        //通过网站文本内容创建SpannableString对象，在这里已经获取到超链接
        final SpannableString text = new SpannableString(html);
        // The anonymous URLSpan keeps the link target but draws it in the primary color with no
        // underline.
        text.setSpan(new URLSpan("https://download.example") {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        }, start, start + "download.example".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //文本显示的样式
        mTxtDownload.setText(text);
        // Without LinkMovementMethod the span would still be drawn, but taps on it would not be
        // handled.
        mTxtDownload.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);

        // Both buttons are looked up on the activity rather than on this fragment's view, so they
        // must already be in the activity's view hierarchy at this point.
        Button btn = getActivity().findViewById(R.id.btnScan);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning is refused with a toast while no network is available.
                if (!NetStateUtil.getInstance().isNetAvailable()) {
                    ToastUtil.getInstance().showShortToast(R.string.error_no_network);
                    return;
                }

                toQRScanActivity();
            }
        });

        btn = getActivity().findViewById(R.id.btnRefresh);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.show();
                // getPairedDevices runs off the UI thread. An APShareException leaves the client
                // null, which later shows the not-paired toast.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ClientInfo clientInfo = null;
                        try {
                            clientInfo = PairManager.getPairedDevices();
                        } catch (APShareException e) {
                            e.printStackTrace();
                        }

                        // getActivity() is null once detached, so the result and the dialog
                        // dismissal are skipped then. It is read once, as the fragment may detach
                        // between two reads.
                        final Activity activity = getActivity();
                        if (activity != null && isAdded()) {
                            final ClientInfo finalClientInfo = clientInfo;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                    if (finalClientInfo == null) {
                                        ToastUtil.getInstance().showShortToast(R.string.do_not_paired);
                                    } else {
                                        // A client that is found is not stored here; only its IPs
                                        // and port reach the socket manager.
                                        SocketManager.getInstance().setLocalIpsAndPort(finalClientInfo.getIps(), finalClientInfo.getPort(), true);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void toQRScanActivity() {
        // Unlike the list screen, taps are not throttled. The scanner opens as soon as the
        // permission check passes.
        if (PermissionUtil.checkCameraPermission(this)) {
            Intent intent = new Intent(getActivity(), ScanActivity.class);
            startActivityForResult(intent, REQUEST_SCAN);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every requested permission is checked regardless of requestCode. A camera grant starts
        // the scanner with REQUEST_SCAN, so its result returns to onActivityResult.
        for (int index = 0; index < grantResults.length; ++index) {
            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                if (permissions[index].equals(Manifest.permission.CAMERA)) {
                    DialogUtil.showDialogWithOK(getActivity(), R.string.error_no_camera_permission, R.string.btn_confirm, null);
                }
            } else {
                if (permissions[index].equals(Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(getActivity(), ScanActivity.class);
                    startActivityForResult(intent, REQUEST_SCAN);
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                // The QR text comes back under "result" and must be JSON with a string unique_id
                // and a numeric timestamp; otherwise the rescan toast appears.
                String loginInfo = data.getExtras().getString("result");
                if (TextUtils.isEmpty(loginInfo)) {
                    ToastUtil.getInstance().showShortToast(R.string.toast_scan_qr_code_again);
                    return;
                }

                try {
                    JSONObject object = new JSONObject(loginInfo);
                    String uniqueId = object.getString("unique_id");
                    long timestamp = object.getLong("timestamp");

                    // The dialog covers the screen until the login callback dismisses it on the UI
                    // thread.
                    mProgressDialog.show();
                    PairManager.getInstance().loginByQRCode(uniqueId, timestamp, new CommonResultListener.Stub() {
                        @Override
                        public void onResult(final int errorCode) throws RemoteException {
                            // As in the refresh thread, a detached fragment drops the callback,
                            // and in that case the dialog is not dismissed here.
                            final Activity activity = getActivity();
                            if (activity != null && isAdded()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDialog.dismiss();
                                        String label = "OK";
                                        // The same codes are mapped as on the list screen, except
                                        // that 200 shows the no-network message. Unmatched codes
                                        // show nothing and are reported as "OK".
                                        switch (errorCode) {
                                            case 0:
                                                //登录成功
                                                ToastUtil.getInstance().showShortToast(R.string.login_qr_code_successful);
                                                label = "OK";
                                                break;
                                            case 200:
                                                ToastUtil.getInstance().showShortToast(R.string.error_no_network);
                                                label = "No_Network_Error";
                                                break;
                                            case 201:
                                                ToastUtil.getInstance().showShortToast(R.string.error_access_service_error);
                                                label = "Access_Service_Error";
                                                break;
                                            case 101:
                                                ToastUtil.getInstance().showShortToast(R.string.qr_code_expired);
                                                label = "QRCode_Expired_Error";
                                                break;
                                        }
                                        UMengManager.sendQRCodeEventData(label);
                                        GAManager.getInstance().sendQRCodeEventData(label);
                                    }
                                });
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.getInstance().showShortToast(R.string.toast_scan_qr_code_again);
                }


            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log4j.info("--------------onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
