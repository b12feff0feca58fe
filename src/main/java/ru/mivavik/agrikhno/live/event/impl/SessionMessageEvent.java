/*
 * Incoming session event whose source is typed as a Message; getSource casts the stored source.
 */
package ru.mivavik.agrikhno.live.event.impl;

import ru.mivavik.agrikhno.live.model.Message;

public class SessionMessageEvent extends DefaultEvent {

    @Override
    public Message getSource() {
        return (Message) source;
    }

    public void setSource( Message source ) {
        this.source = source;
    }
}
