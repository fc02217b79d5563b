// Stand-in for the phone's SMS sending: MicroEmulator opens this class for "sms://" addresses,
// and the one in microemu-jsr-120 makes no message. Here a sent text message is written to
// standard output with its number.
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
  private String address;

  public javax.microedition.io.Connection open(String name) {
    address = name;
    return this;
  }

  public Message newMessage(String type) {
    return newMessage(type, address);
  }

  public Message newMessage(String type, final String to) {
    if (!TEXT_MESSAGE.equals(type))
      throw new IllegalArgumentException(type);
    return new TextMessage() {
      private String where = to, text;

      public String getAddress() {
        return where;
      }

      public void setAddress(String a) {
        where = a;
      }

      public Date getTimestamp() {
        return null;
      }

      public String getPayloadText() {
        return text;
      }

      public void setPayloadText(String t) {
        text = t;
      }
    };
  }

  public int numberOfSegments(Message m) {
    return 1;
  }

  public Message receive() {
    throw new UnsupportedOperationException();
  }

  public void send(Message m) {
    System.out.println("SMS to " + m.getAddress().substring("sms://".length()) + ": "
      + ((TextMessage) m).getPayloadText());
  }

  public void setMessageListener(MessageListener l) {
  }

  public void close() {
  }
}
