package com.obtazo.swiftlink.settings.entity;

parcelable NewVersionInfo;
