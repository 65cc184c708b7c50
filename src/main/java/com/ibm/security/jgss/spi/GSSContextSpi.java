package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context as one mechanism runs it. GSSContextImpl keeps the
 * caller's requests and hands every call to it.
 */
public interface GSSContextSpi
{
    /* Bits of the context flags */
    int MUTUAL_AUTH = 1;
    int REPLAY_DET = 2;
    int SEQUENCE_DET = 4;
    int CRED_DELEG = 8;
    int ANONYMITY = 16;
    int CONF = 32;
    int INTEG = 64;
    int TRANSFERABLE = 128;
    int PROT_READY = 256;

    Oid getMech() throws GSSException;

    /** The caller's requests, given before the first token. */
    void setRequests(int flags, int lifetime, ChannelBinding channelBinding)
        throws GSSException;

    /** Reads the peer's token (none for the first) and gives the next one, or null. */
    byte[] initSecContext(InputStream is, int mechTokenSize) throws GSSException;

    byte[] acceptSecContext(InputStream is, int mechTokenSize) throws GSSException;

    boolean isEstablished();

    /** The flags in force: requested ones before establishment, granted ones after. */
    int getFlags();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    /** The delegated credential, or null. */
    GSSCredentialSpi getDelegCred() throws GSSException;

    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    void wrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    void unwrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    void getMIC(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
        throws GSSException;

    byte[] export() throws GSSException;

    void dispose() throws GSSException;
}
