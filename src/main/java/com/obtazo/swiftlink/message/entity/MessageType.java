package com.obtazo.swiftlink.message.entity;

/**
 * Kind of a chat message; getValue() is the number of the matching MessageProto.MessageType.
 */
public enum MessageType {
    Text(0), Picture(1), File(2);

    private final int mValue;

    MessageType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Unknown values read as Text.
     */
    public static MessageType fromValue(int value) {
        for (MessageType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return Text;
    }
}
