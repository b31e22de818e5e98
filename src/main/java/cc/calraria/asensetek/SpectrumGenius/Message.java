/*
 * Defines the constants for a file-sending message exchange: a protocol version, a 1024 send-size
 * limit, message IDs from total count through disconnect, and ack codes. It also holds a message
 * record whose constructor starts empty at the current version.
 */
package cc.calraria.asensetek.SpectrumGenius;

public interface Message {

	int MESSAGE_VERSION = 0x01;
	int MAX_SEND_SIZE = 1024;
	byte MESSAGE_SEND_TOTAL_COUNT = 0X01;
	byte MESSAGE_SEND_FOLDER_NAME  = 0x02;
	byte MESSAGE_SEND_FILENAME = 0x03;	
	byte MESSAGE_SEND_FILE_DATA = 0x04;
	byte MESSAGE_SEND_END	= 0x05;
	byte MESSAGE_SEND_DISCONNECT = 0x06;
	
	byte ACK_SEND_FAIL = 0x00;
	byte ACK_SEND_SUCCESS =0x01;

	/**
	 * 0x81 is MESSAGE_SEND_TOTAL_COUNT with the high bit set.
	 */
	byte ACK_SEND_TOTAL_COUNT = (byte) 0x81;

        
	public class NetSendMessage
        {
 	public static final int NETSENDMESSAGE_SIZE=11;        
	byte msgID;
	byte bAck;
	int msgVersion;
	int dataLength;
	byte[] data;
	public NetSendMessage()
	{
		msgID=0;
		bAck = 0;
		msgVersion=MESSAGE_VERSION;
		dataLength=0;
	}
        
        }
} // interface Message
