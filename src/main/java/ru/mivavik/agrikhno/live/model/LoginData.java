package ru.mivavik.agrikhno.live.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * What a client sends to log in to the live chat: its session, room (connection key), device and
 * user. Written as JSON by its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LoginData {
    private String sessionID;
    private boolean isMobile;
    private String uniqId;
    private int lang;
    private String platform;
    private Integer clientId;
    private String email;
    private String connectionKey;
    private String deviceId;

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setIsMobile(boolean isMobile) {
        this.isMobile = isMobile;
    }

    public void setUniqId(String uniqId) {
        this.uniqId = uniqId;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setConnectionKey(String connectionKey) {
        this.connectionKey = connectionKey;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
