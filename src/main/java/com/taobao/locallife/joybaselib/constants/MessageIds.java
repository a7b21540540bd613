/*
 * Defines the integer message codes and the string extra keys shared by the push service and its
 * clients. Codes 1 to 6 name register, unregister, push, migration and subscription messages, and
 * the string keys name the values carried with them.
 */
package com.taobao.locallife.joybaselib.constants;

/**
 * 
 * @desc 消息定义
 */
public class MessageIds {
    /**
     * A value of -1 lies outside the codes 1 to 6, so it cannot be mistaken for a real message.
     */
    public static final int MSG_INVALID = -1;

    // 将客户端注册到消息推送中
    public static final int MSG_REGISTER_CLIENT = 1;

    // 从消息推送中移除客户端
    public static final int MSG_UNREGISTER_CLIENT = 2;

    // 消息推送服务将消息发送到客户端
    public static final int MSG_PUSH_TO_CLIENT = 3;

    // 将消息推送服务迁移到服务端
    public static final int MSG_MIGRATE_TO_SERVER = 4;

    // 将消息推送服务迁移到客户端
    public static final int MSG_MIGRATE_TO_CLIENT = 5;

    // 订阅服务标识
    public static final int MSG_SUBSCRIBED = 6;

    // service的binder引用
    public static final String MSG_REGISTER_CLIENT_KEY = "MSG_REGISTER_CLIENT_KEY";

    // 客户端的binder引用
    public static final String MSG_PUSH_TO_CLIENT_KEY = "MSG_PUSH_TO_CLIENT_KEY";

    // 前一个service的key
    public static final String MSG_REGISTER_PREVIOUS_SERVICE_KEY = "MSG_REGISTER_PREVIOUS_SERVICE_KEY";

    // 前一个service的intent
    public static final String MSG_REGISTER_INTENT_KEY = "MSG_REGISTER_INTENT_KEY";

    // 设备id
    public static final String EXTRA_DEVICE_TOKEN_KEY = "EXTRA_DEVICE_TOKEN_KEY";

    // 注册客户端的PendingIntent
    public static final String EXTRA_CLIENT_PENDING_INTENT_KEY = "EXTRA_REGISTER_PENDING_INTNT_KEY";

    // 注册代理客户端的PendingIntent
    public static final String EXTRA_AGENT_PENDING_INTENT_KEY = "EXTRA_AGENT_PENDING_INTENT_KEY";

    // 代理客户端的消息ID
    public static final String EXTRA_PUSH_INTENT_AGENT_MESSAGEID_KEY = "EXTRA_PUSH_INTENT_AGENT_MESSAGEID_KEY";

    // 消息推送信息key
    public static final String EXTRA_PUSH_INFO_KEY = "EXTRA_PUSH_INFO_KEY";
}
