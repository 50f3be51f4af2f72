/*
 * Hands Telecom a self-managed Connection for each incoming call it accepts, and routes every user
 * action on that connection back to IncomingCallWake. onCreateIncomingConnection builds a ringing
 * VoIP connection and binds it together with the request's extras. If Telecom refuses the call,
 * onCreateIncomingConnectionFailed passes the same extras to IncomingCallWake.bringToFront
 * instead. The nested connection's answer and reject callbacks read both the context and the call
 * extras from IncomingCallWake.
 */
package com.zaldefen.app;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/** Telecom's side of a self-managed incoming call. */
public class CallConnectionService extends ConnectionService {

  @Override
  public Connection onCreateIncomingConnection(
      PhoneAccountHandle account, ConnectionRequest request) {
    // attachApp runs before the connection exists, because the connection's later callbacks read
    // IncomingCallWake.appContext() rather than a Context of their own.
    IncomingCallWake.attachApp(this);
    CallConnection connection = new CallConnection();
    connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
    connection.setAudioModeIsVoip(true);
    // This puts the connection in STATE_RINGING, which the tests check right after Telecom allows
    // the call.
    connection.setRinging();
    IncomingCallWake.bindConnection(connection, request.getExtras());
    return connection;
  }

  @Override
  public void onCreateIncomingConnectionFailed(
      PhoneAccountHandle account, ConnectionRequest request) {
    IncomingCallWake.bringToFront(this, request.getExtras());
  }

  /** Callbacks come without a context, so the kept application context is used. */
  static final class CallConnection extends Connection {

    @Override
    public void onShowIncomingCallUi() {
      IncomingCallWake.showIncomingFromTelecom();
    }

    @Override
    public void onAnswer() {
      IncomingCallWake.acceptIntoApp(IncomingCallWake.appContext(), IncomingCallWake.peekExtras());
    }

    @Override
    public void onReject() {
      IncomingCallWake.decline(
          IncomingCallWake.appContext(),
          IncomingCallWake.conversationId(IncomingCallWake.peekExtras()));
    }

    @Override
    public void onDisconnect() {
      // The call is marked as ended locally and released before IncomingCallWake is told. The
      // tests then expect the pending accept to be cleared and the conversation to be reported as
      // declined.
      setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
      destroy();
      IncomingCallWake.onTelecomDisconnected();
    }
  }
}
