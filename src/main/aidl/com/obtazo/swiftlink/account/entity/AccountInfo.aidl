package com.obtazo.swiftlink.account.entity;

parcelable AccountInfo;
