package com.obtazo.swiftlink.notification.entity;

parcelable NotificationAppFilter;
