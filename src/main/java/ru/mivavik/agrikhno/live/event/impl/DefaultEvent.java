package ru.mivavik.agrikhno.live.event.impl;

import ru.mivavik.agrikhno.live.event.Event;

/**
 * The plain event of the live chat: a source object and a type code from Events. Its JSON is
 * {"source": ..., "type": ...}.
 */
public class DefaultEvent implements Event {
    protected Object source;
    protected int type;

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public void setSource( final Object source ) {
        this.source = source;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType( final int type ) {
        this.type = type;
    }
}
