/*
 * Thread that sends one header on the cloud's control channel after that channel's random wait; if
 * it is interrupted, it prints the message and skips the send.
 */
package protocols;

import channels.MessageHeader;

import service.Cloud;

public class SendSoredMessageProtocol extends Thread {
    MessageHeader messageToSend;
    Cloud cloud;

    public SendSoredMessageProtocol(MessageHeader toSend,Cloud c){
        messageToSend = toSend;
        cloud = c;
    }

    @Override
    public void run() {
        try{
            cloud.controlRoom.waitRandomTime();
            cloud.controlRoom.sendHeader(messageToSend);
        }
        catch (InterruptedException e){
            System.out.println(e.getMessage());
        }
    }
}
