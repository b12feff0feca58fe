/*
 * Event carrying a source object and an integer type code.
 */
package ru.mivavik.agrikhno.live.event;

public interface Event {

    Object getSource();
    void   setSource( final Object source );
    int    getType();
    void   setType( final int type );
}
