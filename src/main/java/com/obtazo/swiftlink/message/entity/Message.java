/*
 * Holds one chat message and moves it between three forms: fields set by hand, a received protobuf
 * MessageEntity (through the two-argument constructor and toEntity), and an Android Parcel
 * (through the Parcel constructor, CREATOR and writeToParcel). The Parcel reader and writer must
 * handle the same fields in the same order, with enums stored as ordinals. Identity is the
 * messageId compared without regard to case, and update relies on that to merge state from another
 * copy of the same message.
 */
package com.obtazo.swiftlink.message.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtazo.swiftlink.message.entity.MessageProto.MessageEntity;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.util.CommonUtil;

import java.util.Locale;

public class Message implements Parcelable {

    /**
     * Not part of the proto entity. It travels only through the Parcel and is copied by update.
     */
    private long id;

    private String messageId;

    private String participant;

    /**
     * A message built with the no-argument constructor reads as Failed until a status is set. The
     * received-entity constructor sets Received instead.
     */
    private MessageStatus status = MessageStatus.Failed;

    private MessageError error = MessageError.Ok;

    private MessageType type;

    private String content;

    private long dateTime;

    private String fileOriginalPath;

    private String fileMimeType;

    private String fileDownloadUrl;

    private long fileSize;

    /**
     * Local only: neither read from nor written to MessageEntity, but kept in the Parcel and
     * copied by update.
     */
    private String fileLocalPath;

    private int width;

    private int height;

    private int orientation;

    /**
     * -1 is the starting value before any progress is set. It is copied by update and parcelled,
     * but never sent in the entity.
     */
    private long progress = -1;

    public Message() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A mismatch would shift every
     * later read onto the wrong field.
     */
    protected Message(Parcel in) {
        id = in.readLong();
        messageId = in.readString();
        participant = in.readString();
        int tmpStatus = in.readInt();
        // -1 marks a null enum. Any other value indexes values(), so reordering or removing
        // MessageStatus constants changes what a parcelled ordinal decodes to.
        status = tmpStatus == -1 ? null : MessageStatus.values()[tmpStatus];
        int tmpError = in.readInt();
        error = tmpError == -1 ? null : MessageError.values()[tmpError];
        // fileLocalPath sits between error and type here and in writeToParcel. Both sides must
        // move together.
        fileLocalPath = in.readString();
        int tmpType = in.readInt();
        type = tmpType == -1 ? null : MessageType.values()[tmpType];
        content = in.readString();
        dateTime = in.readLong();
        fileOriginalPath = in.readString();
        fileMimeType = in.readString();
        fileDownloadUrl = in.readString();
        fileSize = in.readLong();
        width = in.readInt();
        height = in.readInt();
        orientation = in.readInt();
        progress = in.readLong();
    }

    /**
     * Lets Android rebuild a Message, or an array of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * The id arrives as raw bytes beside the entity rather than inside it, and is turned into its
     * UUID string form. The participant is taken from the current pairing.
     */
    public Message(MessageEntity messageEntity, byte[] messageIdInByte) {
        this.type = MessageType.fromValue(messageEntity.getTypeValue());
        this.content = messageEntity.getContent();
        this.dateTime = messageEntity.getDatetime();
        this.fileOriginalPath = messageEntity.getFileOriginalPath();
        this.fileMimeType = messageEntity.getMimeType();
        this.fileDownloadUrl = messageEntity.getFileDownloadUrl();
        this.fileSize = messageEntity.getFileSize();
        this.width = messageEntity.getWidth();
        this.height = messageEntity.getHeight();
        this.orientation = messageEntity.getOrientation();

        messageId = CommonUtil.getUUIDString(messageIdInByte);
        participant = PairManager.getInstance().getClientId();
        // Overrides the Failed default, because this message came in from the paired client.
        status = MessageStatus.Received;
    }

    /**
     * Only fields present in the proto are copied. id, messageId, participant, status, error,
     * fileLocalPath and progress stay local.
     */
    public MessageEntity toEntity() {
        MessageEntity.Builder builder = MessageEntity.newBuilder();
        // type must be set first, or type.getValue() throws NullPointerException.
        builder.setType(MessageProto.MessageType.forNumber(type.getValue()));

        // Protobuf builder setters reject null, so each String field is set only when present and
        // otherwise left at the proto default.
        if (content != null) {
            builder.setContent(content);
        }

        builder.setDatetime(dateTime);

        if (fileOriginalPath != null) {
            builder.setFileOriginalPath(fileOriginalPath);
        }

        if (fileMimeType != null) {
            builder.setMimeType(fileMimeType);
        }

        if (fileDownloadUrl != null) {
            builder.setFileDownloadUrl(fileDownloadUrl);
        }

        // Numeric fields are always written, so 0 values go out as 0.
        builder.setFileSize(fileSize);
        builder.setWidth(width);
        builder.setHeight(height);
        builder.setOrientation(orientation);

        return builder.build();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public MessageError getError() {
        return error;
    }

    public void setError(MessageError error) {
        this.error = error;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public String getFileOriginalPath() {
        return fileOriginalPath;
    }

    public void setFileOriginalPath(String fileOriginalPath) {
        this.fileOriginalPath = fileOriginalPath;
    }

    public String getFileMimeType() {
        return fileMimeType;
    }

    public void setFileMimeType(String fileMimeType) {
        this.fileMimeType = fileMimeType;
    }

    public String getFileDownloadUrl() {
        return fileDownloadUrl;
    }

    public void setFileDownloadUrl(String fileDownloadUrl) {
        this.fileDownloadUrl = fileDownloadUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * Copies only the delivery state (id, status, error, local path, download URL, progress) from
     * another copy with the same messageId. Content, type and file metadata are left unchanged. A
     * null or non-matching argument changes nothing.
     */
    public void update(Message message) {
        if (message == null) {
            return;
        }

        if (message.equals(this)) {
            this.setId(message.getId());
            this.setStatus(message.getStatus());
            this.setError(message.getError());
            this.setFileLocalPath(message.getFileLocalPath());
            this.setFileDownloadUrl(message.getFileDownloadUrl());
            this.setProgress(message.getProgress());
        }
    }

    /**
     * Throws NullPointerException when messageId is null. Case is ignored, as in equals.
     */
    @Override
    public int hashCode() {
        return messageId.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj != null && obj instanceof Message) {
            // The argument's messageId is the receiver here, so a Message with a null messageId
            // throws NullPointerException. A null messageId on this object gives false instead.
            equals = ((Message) obj).getMessageId().equalsIgnoreCase(messageId);
        }

        return equals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the read order of the Parcel constructor.
        dest.writeLong(id);
        dest.writeString(messageId);
        dest.writeString(participant);
        // Null enums are written as -1, which the Parcel constructor turns back into null.
        dest.writeInt(status == null ? -1 : status.ordinal());
        dest.writeInt(error == null ? -1 : error.ordinal());
        dest.writeString(fileLocalPath);
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(content);
        dest.writeLong(dateTime);
        dest.writeString(fileOriginalPath);
        dest.writeString(fileMimeType);
        dest.writeString(fileDownloadUrl);
        dest.writeLong(fileSize);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(orientation);
        dest.writeLong(progress);
    }
}
