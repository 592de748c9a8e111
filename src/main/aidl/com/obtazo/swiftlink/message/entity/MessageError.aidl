package com.obtazo.swiftlink.message.entity;

parcelable MessageError;
