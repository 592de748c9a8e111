package com.obtazo.swiftlink.socket;

parcelable SocketStatus;
