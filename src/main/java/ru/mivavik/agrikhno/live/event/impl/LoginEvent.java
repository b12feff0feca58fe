/*
 * Event whose source is typed as LoginData; getSource casts the stored source back.
 */
package ru.mivavik.agrikhno.live.event.impl;

import ru.mivavik.agrikhno.live.model.LoginData;

public class LoginEvent extends DefaultEvent {

    @Override
    public LoginData getSource() {
        return (LoginData) source;
    }

    public void setSource( LoginData source ) {
        this.source = source;
    }
}
