/*
 * Wraps one mechanism's GSSContextSpi behind the GSSContext calls and keeps the caller's requested
 * flags, lifetime and channel binding until the first token. An initiator builds its mechanism
 * context at construction, an acceptor only when acceptSecContext first runs, and an imported
 * context from the exported bytes. start() hands the requests to the spi at most once. Every
 * per-message, name and credential call goes through spi(), which fails with NO_CONTEXT whenever
 * the spi field is null, as it is after dispose() or export(). The state getters answer from the
 * requested bits until an spi exists, and from the mechanism's flags afterwards.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context. It keeps the caller's requests and hands every call
 * to the mechanism's GSSContextSpi. An acceptor runs the mechanism of its
 * credential, or the manager's first (preferred) mechanism.
 */
public class GSSContextImpl implements GSSContext
{
    /**
     * Creates every mechanism context, name and credential this context hands out.
     */
    private final GSSManagerImpl manager;
    private final boolean initiator;
    /**
     * Set only for acceptors; the initiator constructor passes its credential's element straight
     * to the spi and does not keep it.
     */
    private GSSCredential myCred;
    private Oid mech;
    /**
     * Null before an acceptor's first token and again after dispose() or export(); spi() turns
     * that into NO_CONTEXT.
     */
    private GSSContextSpi spi;

    /**
     * Default requests: mutual authentication, replay and sequence detection, confidentiality and
     * integrity are on, while credential delegation and anonymity are off.
     */
    private int requested = GSSContextSpi.MUTUAL_AUTH | GSSContextSpi.REPLAY_DET
        | GSSContextSpi.SEQUENCE_DET | GSSContextSpi.CONF | GSSContextSpi.INTEG;
    /**
     * Handed to setRequests by start(); for an initiator it also went to createMechContext at
     * construction.
     */
    private int lifetime;
    private ChannelBinding channelBinding;
    /**
     * True once setRequests has run, and from the outset for an imported context, so requests are
     * handed on at most once.
     */
    private boolean started;

    /** An initiator's context */
    GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech,
                   GSSCredential myCred, int lifetime)
        throws GSSException
    {
        this.manager = manager;
        this.initiator = true;
        // Mechanism choice falls through in order: the one asked for, else the credential's first
        // mechanism, else the manager's preferred one.
        this.mech = mech != null ? mech
            : myCred != null ? myCred.getMechs()[0] : manager.getMechs()[0];
        this.lifetime = lifetime;
        // peer must be a GSSNameImpl; getElement builds its element for this mechanism if the name
        // was made for another.
        GSSNameSpi peerElement = ((GSSNameImpl) peer).getElement(this.mech);
        // A credential lacking this mechanism fails here with NO_CRED from getElement.
        GSSCredentialSpi credElement = myCred == null ? null
            : ((GSSCredentialImpl) myCred).getElement(this.mech);
        // Because spi exists from here on, an initiator's state getters report the mechanism's
        // flags, not the requested bits.
        spi = manager.createMechContext(peerElement, credElement, lifetime, this.mech);
    }

    /** An acceptor's context; its mechanism context is made at the first token */
    GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred)
        throws GSSException
    {
        this.manager = manager;
        this.initiator = false;
        this.myCred = myCred;
        // No spi yet: acceptSecContext builds it at the first token, with the credential element
        // of this mechanism.
        this.mech = myCred != null ? myCred.getMechs()[0] : manager.getMechs()[0];
    }

    /** An imported context: initiator byte, DER mechanism OID, mechanism's part */
    GSSContextImpl(GSSManagerImpl manager, byte[] exported)
        throws GSSException
    {
        this.manager = manager;
        // Only a leading 1 marks an initiator; any other first byte gives an acceptor.
        this.initiator = exported.length > 0 && exported[0] == 1;
        // The stream starts after the flag byte, so the Oid constructor reads the DER OID that
        // follows it.
        ByteArrayInputStream in = new ByteArrayInputStream(exported, 1, exported.length - 1);
        this.mech = new Oid(in);
        // available() is what is left after the OID, so subtracting it from the length gives the
        // offset of the mechanism's part; with 20 bytes and an 11-byte DER OID, 8 remain and the
        // copy takes bytes 12 to 19.
        byte[] rest = Arrays.copyOfRange(exported, exported.length - in.available(), exported.length);
        spi = manager.createMechContext(rest, mech);
        // Marked started so start() never calls setRequests on the imported mechanism context.
        started = true;
    }

    private GSSContextSpi spi()
        throws GSSException
    {
        // Null after dispose() or export(), and for an acceptor before its first token; the call
        // raises NO_CONTEXT with the message key given.
        if (spi == null) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "context.none");
        }
        return spi;
    }

    public byte[] initSecContext(byte[] inputBuf, int offset, int len)
        throws GSSException
    {
        // A null buffer, as on an initiator's first call, becomes a null stream, while len is
        // still passed on.
        return initSecContext(inputBuf == null ? null
            : new ByteArrayInputStream(inputBuf, offset, len), len);
    }

    public int initSecContext(InputStream inStream, OutputStream outStream)
        throws GSSException
    {
        // Returns how many token bytes were written, or 0 when the mechanism produced no token; a
        // null stream counts as length 0.
        return write(initSecContext(inStream, inStream == null ? 0 : available(inStream)), outStream);
    }

    private byte[] initSecContext(InputStream in, int len)
        throws GSSException
    {
        // The flag fixed at construction decides which of the two establishment calls is allowed.
        if (!initiator) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "context.notinitiator");
        }
        // start() must precede the first spi call, so the mechanism sees the requests before
        // building its first token.
        start();
        return spi().initSecContext(in, len);
    }

    public byte[] acceptSecContext(byte[] inToken, int offset, int len)
        throws GSSException
    {
        return acceptSecContext(new ByteArrayInputStream(inToken, offset, len), len);
    }

    public void acceptSecContext(InputStream inStream, OutputStream outStream)
        throws GSSException
    {
        // The count from write() is dropped, since this form returns void.
        write(acceptSecContext(inStream, available(inStream)), outStream);
    }

    private byte[] acceptSecContext(InputStream in, int len)
        throws GSSException
    {
        if (initiator) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "context.notacceptor");
        }
        // The acceptor's mechanism context is made lazily on the first token, with this context
        // passed along; later tokens reuse it.
        if (spi == null) {
            GSSCredentialSpi credElement = myCred == null ? null
                : ((GSSCredentialImpl) myCred).getElement(mech);
            spi = manager.createMechContext(credElement, mech, this);
        }
        start();
        return spi.acceptSecContext(in, len);
    }

    /* Hands the requests on before the first token */
    private void start()
        throws GSSException
    {
        // Requests changed after this point are kept in the fields but never reach the mechanism.
        if (!started) {
            spi().setRequests(requested, lifetime, channelBinding);
            started = true;
        }
    }

    private static int available(InputStream in)
        throws GSSException
    {
        try {
            // The stream's available() count is taken as the token length handed to the mechanism.
            return in.available();
        } catch (IOException e) {
            // An unreadable stream is reported as DEFECTIVE_TOKEN.
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    private static int write(byte[] token, OutputStream out)
        throws GSSException
    {
        // With no token to send, nothing is written and 0 bytes are reported.
        if (token == null) {
            return 0;
        }
        try {
            out.write(token);
            // Flushed so the token is pushed through any buffered output stream before returning.
            out.flush();
        } catch (IOException e) {
            // A failed write becomes FAILURE, carrying the IOException text.
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
        return token.length;
    }

    public boolean isEstablished()
    {
        // False before an acceptor's first token and after dispose() or export().
        return spi != null && spi.isEstablished();
    }

    public void dispose()
        throws GSSException
    {
        if (spi != null) {
            spi.dispose();
            // Clearing the field makes a second dispose() do nothing and makes later calls fail in
            // spi().
            spi = null;
        }
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
        throws GSSException
    {
        return spi().getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException
    {
        // The byte-array forms wrap the range in streams and collect the output, so both forms
        // share one stream path into the spi.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wrap(new ByteArrayInputStream(inBuf, offset, len), out, msgProp);
        return out.toByteArray();
    }

    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
        throws GSSException
    {
        spi().wrap(inStream, outStream, msgProp);
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        unwrap(new ByteArrayInputStream(inBuf, offset, len), out, msgProp);
        return out.toByteArray();
    }

    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
        throws GSSException
    {
        spi().unwrap(inStream, outStream, msgProp);
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
        throws GSSException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        getMIC(new ByteArrayInputStream(inMsg, offset, len), out, msgProp);
        return out.toByteArray();
    }

    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp)
        throws GSSException
    {
        spi().getMIC(inStream, outStream, msgProp);
    }

    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen,
                          byte[] inMsg, int msgOffset, int msgLen,
                          MessageProp msgProp)
        throws GSSException
    {
        // Token and message each get a stream over their own range.
        verifyMIC(new ByteArrayInputStream(inTok, tokOffset, tokLen),
                  new ByteArrayInputStream(inMsg, msgOffset, msgLen), msgProp);
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
        throws GSSException
    {
        spi().verifyMIC(tokStream, msgStream, msgProp);
    }

    /**
     * Exports the context, which can no longer be used here.
     */
    public byte[] export()
        throws GSSException
    {
        // Layout: a one-byte initiator flag (1 or 0), the DER mechanism OID, then the mechanism's
        // own bytes, which the import constructor reads back in that order; an 11-byte OID and a
        // 30-byte part give 42 bytes.
        byte[] oid = mech.getDER();
        // spi() runs before any output is built, so exporting with no spi throws NO_CONTEXT.
        byte[] part = spi().export();
        byte[] out = new byte[1 + oid.length + part.length];
        out[0] = (byte) (initiator ? 1 : 0);
        System.arraycopy(oid, 0, out, 1, oid.length);
        System.arraycopy(part, 0, out, 1 + oid.length, part.length);
        // The spi is dropped without dispose(), so further calls on this object fail with
        // NO_CONTEXT.
        spi = null;
        return out;
    }

    private void request(int flag, boolean state)
    {
        // Sets or clears one bit: with CONF set, request(CONF, false) computes requested & ~CONF
        // and clears only that bit.
        requested = state ? requested | flag : requested & ~flag;
    }

    private boolean state(int flag)
    {
        // Once an spi exists its getFlags() answers, so requests made later no longer show in the
        // getters.
        return ((spi != null ? spi.getFlags() : requested) & flag) != 0;
    }

    public void requestMutualAuth(boolean state)
    {
        request(GSSContextSpi.MUTUAL_AUTH, state);
    }

    public void requestReplayDet(boolean state)
    {
        request(GSSContextSpi.REPLAY_DET, state);
    }

    public void requestSequenceDet(boolean state)
    {
        request(GSSContextSpi.SEQUENCE_DET, state);
    }

    public void requestCredDeleg(boolean state)
    {
        request(GSSContextSpi.CRED_DELEG, state);
    }

    public void requestAnonymity(boolean state)
    {
        request(GSSContextSpi.ANONYMITY, state);
    }

    public void requestConf(boolean state)
    {
        request(GSSContextSpi.CONF, state);
    }

    public void requestInteg(boolean state)
    {
        request(GSSContextSpi.INTEG, state);
    }

    public void requestLifetime(int lifetime)
    {
        // Takes effect only if set before start() runs.
        this.lifetime = lifetime;
    }

    public void setChannelBinding(ChannelBinding cb)
    {
        channelBinding = cb;
    }

    public boolean getCredDelegState()
    {
        return state(GSSContextSpi.CRED_DELEG);
    }

    public boolean getMutualAuthState()
    {
        return state(GSSContextSpi.MUTUAL_AUTH);
    }

    public boolean getReplayDetState()
    {
        return state(GSSContextSpi.REPLAY_DET);
    }

    public boolean getSequenceDetState()
    {
        return state(GSSContextSpi.SEQUENCE_DET);
    }

    public boolean getAnonymityState()
    {
        return state(GSSContextSpi.ANONYMITY);
    }

    public boolean isTransferable()
    {
        return state(GSSContextSpi.TRANSFERABLE);
    }

    public boolean isProtReady()
    {
        return state(GSSContextSpi.PROT_READY);
    }

    public boolean getConfState()
    {
        return state(GSSContextSpi.CONF);
    }

    public boolean getIntegState()
    {
        return state(GSSContextSpi.INTEG);
    }

    public int getLifetime()
    {
        // Before an spi exists this is the requested lifetime; afterwards it is the mechanism's.
        return spi != null ? spi.getLifetime() : lifetime;
    }

    public GSSName getSrcName()
        throws GSSException
    {
        return name(spi().getSrcName());
    }

    public GSSName getTargName()
        throws GSSException
    {
        return name(spi().getTargName());
    }

    private GSSName name(GSSNameSpi element)
        throws GSSException
    {
        // A missing name element yields null rather than a name object.
        return element == null ? null : manager.createName(element);
    }

    public Oid getMech()
    {
        return mech;
    }

    public GSSCredential getDelegCred()
        throws GSSException
    {
        GSSCredentialSpi cred = spi().getDelegCred();
        // A null delegated credential stays null; otherwise the manager wraps the element as a
        // credential.
        return cred == null ? null : manager.createCredentialImpl(cred);
    }

    public boolean isInitiator()
    {
        return initiator;
    }
}
