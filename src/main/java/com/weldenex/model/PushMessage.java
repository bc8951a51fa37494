/*
 * Model of one pushed message: topic, title, content, an extra title and URL, a level, send time,
 * validity, a persistence flag, a message flag and a client id. equals and hashCode depend only on
 * clientId and messageFlag. Two messages with the same pair therefore count as one in sets and map
 * keys, even when their other fields differ.
 */
package com.weldenex.model;

public class PushMessage {
    private String topic; // 消息主题
    private String title; // 消息标题
    private String content; // 消息内容
    private String extraTitle;
    private String extraUrl;
    private int level;
    private String sendTime; // 发送时间
    /**
     * validTime is a long, while sendTime is kept as a String.
     */
    private long validTime; // 消息有效期
    private boolean isPersistent; // 是否是持久消息
    private String messageFlag; // 消息标志，用于去重
    private String clientId; // 客户端id

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtraTitle() {
        return extraTitle;
    }

    public void setExtraTitle(String extraTitle) {
        this.extraTitle = extraTitle;
    }

    public String getExtraUrl() {
        return extraUrl;
    }

    public void setExtraUrl(String extraUrl) {
        this.extraUrl = extraUrl;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public long getValidTime() {
        return validTime;
    }

    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMessageFlag() {
        return messageFlag;
    }

    public void setMessageFlag(String messageFlag) {
        this.messageFlag = messageFlag;
    }

    /**
     * Field isPersistent is exposed as isPersistent/setPersistent, the usual boolean bean pattern,
     * so bean tools see a property named persistent.
     */
    public boolean isPersistent() {
        return isPersistent;
    }

    public void setPersistent(boolean persistent) {
        isPersistent = persistent;
    }

    @Override
    public boolean equals(Object o) {
        // Calls equals on this object's clientId and messageFlag, so both must be non-null here;
        // null values on the other side simply compare unequal.
        if(o instanceof PushMessage){
            PushMessage other = (PushMessage) o;
            return clientId.equals(other.getClientId()) && messageFlag.equals(other.getMessageFlag());
        }else{
            return false;
        }
    }

    /**
     * Combines the hashes as 31 × h(clientId) + h(messageFlag), with null counting as 0, so equal
     * messages share a hash. A null clientId with a flag hash of 5 gives 5.
     */
    @Override
    public int hashCode() {
        // 与equals一致，只取clientId和messageFlag
        return 31 * (clientId == null ? 0 : clientId.hashCode()) + (messageFlag == null ? 0 : messageFlag.hashCode());
    }
}
