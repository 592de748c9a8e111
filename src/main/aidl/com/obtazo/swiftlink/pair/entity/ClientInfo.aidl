package com.obtazo.swiftlink.pair.entity;

parcelable ClientInfo;
