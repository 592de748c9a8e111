package com.obtazo.swiftlink.socket;

parcelable SocketError;
