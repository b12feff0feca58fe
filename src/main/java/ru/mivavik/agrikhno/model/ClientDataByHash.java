package ru.mivavik.agrikhno.model;

/**
 * The answer to LiveStreamAuthorizationService.clientDataByHash. Nothing in the app asks it yet,
 * so nothing of it is read.
 */
public class ClientDataByHash {
}
