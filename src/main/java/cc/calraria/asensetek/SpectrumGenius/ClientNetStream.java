/*
 * TCP client that uploads trial files to a PC server and reads its acknowledgement. connectServer
 * connects on a background thread and returns at once, so the streams stay null until that thread
 * succeeds. Callers queue data with setTrialsCount and setFiles before calling sendToPC. sendToPC
 * sends the count, then for each trial a folder name, followed by a file name and a file-data
 * message for each file, and finally an end message. Each message is an id byte, an ack byte, two
 * ints (version, length) and a payload, and receiveFromPC reads a reply of that form.
 */
package cc.calraria.asensetek.SpectrumGenius;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientNetStream
{
    /**
     * Replaced with a fresh instance on each receiveFromPC call.
     */
    private Message.NetSendMessage   recvMsg;
    /**
     * Written by the connect thread and read by caller threads, hence volatile.
     */
    private volatile BufferedInputStream  m_inputStream;	////	Input Stream from Server.
    private Socket		   m_clientSocket;
    private volatile BufferedOutputStream m_outputStream;
    private String		   m_IPAddress;
    private int		   m_Port;
    /**
     * Ten seconds, used both as the connect timeout and as the idle limit in receiveMessage.
     */
    private final int        TIMEOUT = 10*1000;

    private int				 m_trialCount;
    /**
     * One inner list per setFiles call; each list is one trial. Nothing clears it, so a second
     * sendToPC resends every trial.
     */
    private List<List<File>> m_TrialFiles;

    public ClientNetStream(String IP, int Port){
        m_IPAddress = "192.168.2.74";
        m_Port = 5050;
        m_trialCount = 0;
        m_IPAddress = IP;
        m_Port = Port;

        // One message object is shared by all send helpers, each of which overwrites its fields
        // before sending.
        sendMsg = new Message.NetSendMessage();
        recvMsg = new Message.NetSendMessage();

        m_TrialFiles = new ArrayList<List<File>>();
    }

    public void connectServer(){
        // A new socket is created on each call. Connect errors are swallowed, which leaves
        // m_outputStream and m_inputStream null.
        m_clientSocket = new Socket();
        synchronized (m_clientSocket) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        InetSocketAddress dest = new InetSocketAddress(
                                InetAddress.getByName(m_IPAddress),m_Port);
                        m_clientSocket.connect(dest, TIMEOUT);
                        m_outputStream = new BufferedOutputStream(m_clientSocket.getOutputStream());
                        m_inputStream = new BufferedInputStream(m_clientSocket.getInputStream());
                    } catch (IOException e) {
                    }
                }
            }.start();
        }
    }

    public void disconnectServer(){
        try {
            if (m_outputStream != null) {
                // Tells the server to disconnect before closing; IOExceptions from this or from
                // closing are ignored.
                sendDisconnect(m_outputStream);
                m_outputStream.close();
            }
            if (m_clientSocket != null) m_clientSocket.close();
        } catch (IOException e) {
        }
        m_clientSocket = null;
        m_outputStream = null;
    }

    public boolean getIsConnected() {
        // Throws NullPointerException before connectServer or after disconnectServer, since
        // m_clientSocket is null then.
        return m_clientSocket.isConnected() ;
    }

    public void setTrialsCount(int count){
        m_trialCount = count;
    }

    public void setFiles(File[] files){
        List<File> trialFiles = new ArrayList<File>();
        trialFiles.addAll(Arrays.asList(files));
        // The array's order is kept and becomes the order in which the files are sent.
        m_TrialFiles.add(trialFiles);
    }

    public boolean sendToPC(){
        boolean bRet = true;
        // Returns false when the background connect has not finished or has failed.
        if(!m_clientSocket.isConnected() || m_outputStream == null) return false;
        try{
            // The count goes first, then the files; an IOException partway through returns false
            // after part of the data has already been written.
            sendTrialsCount(m_outputStream, m_trialCount);
            sendFiles(m_outputStream, m_TrialFiles);
        }catch(IOException e){
            bRet = false;
        }
        return bRet;
    }

    public boolean receiveFromPC(){
        if(!m_clientSocket.isConnected() || m_inputStream == null) return false;
        recvMsg = new Message.NetSendMessage();
        try{
            receiveMessage(m_inputStream, recvMsg);
            // A reply counts as success only if its id is 0x81 and its single data byte is 1; a
            // timeout leaves the fresh message empty, so it fails here.
            if (recvMsg.msgID == (byte)0x81) {
                if (recvMsg.data[0] == 1){
                    return true;
                }else{
                    return false;
                }
            } else{
                return false;
            }
        }catch(IOException e){
            return false;
        }
    }

    private void receiveMessage(BufferedInputStream netIS, Message.NetSendMessage netRSM) throws IOException {
        int totalByteRead = 0, TimeOut = 0;
        byte[] buffer = new byte[1024];
        Arrays.fill(buffer, (byte) 0x00);
        // Polls every 100 ms until 11 bytes arrive or about 10 s pass (TIMEOUT / 100 = 100 polls);
        // a short read leaves netRSM unchanged (receiveFromPC passes an empty one).
        do {
            if (netIS.available() > 0) {
                // Each read appends at the current offset within the 1024-byte buffer.
                totalByteRead = totalByteRead + netIS.read(buffer, totalByteRead, buffer.length - totalByteRead);
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { }
                // Only idle waits add to TimeOut, so data arriving slowly but steadily can extend
                // the wait beyond ten seconds.
                TimeOut = TimeOut + 100;
            }
        }  while ( totalByteRead < Message.NetSendMessage.NETSENDMESSAGE_SIZE && TimeOut < TIMEOUT);

        // a reply is exactly 11 bytes: id, ack, version, length and one data byte
        if (totalByteRead == Message.NetSendMessage.NETSENDMESSAGE_SIZE) {
            netRSM.msgID = buffer[0];
            netRSM.bAck = buffer[1];
            // Bytes 2–5 hold the version and bytes 6–9 the length, both decoded by Converter.
            netRSM.msgVersion = Converter.byteArrayToInt(buffer, 2);
            netRSM.dataLength = Converter.byteArrayToInt(buffer, 6);
            netRSM.data = new byte[1];
            netRSM.data[0] = buffer[10];
        }
    }

    /**
     * Writes the header fields in wire order, then the whole data array, then flushes.
     */
    private void sendMessage(BufferedOutputStream netOS, Message.NetSendMessage netSM)throws IOException{
        netOS.write(Converter.byteToByteArray(netSM.msgID));
        netOS.write(Converter.byteToByteArray(netSM.bAck));
        netOS.write(Converter.intToByteArray(netSM.msgVersion));
        netOS.write(Converter.intToByteArray(netSM.dataLength));
        netOS.write(netSM.data);
        netOS.flush();
    }

    /**
     * Sends the same header as sendMessage, then streams the file in MAX_SEND_SIZE chunks until
     * dataLength bytes have been read or the stream ends.
     */
    private void sendData(BufferedInputStream buf, BufferedOutputStream netOS, Message.NetSendMessage netSM) throws IOException {
        int byteRead = 0;
        netOS.write(Converter.byteToByteArray(netSM.msgID));
        netOS.write(Converter.byteToByteArray(netSM.bAck));
        netOS.write(Converter.intToByteArray(netSM.msgVersion));
        netOS.write(Converter.intToByteArray(netSM.dataLength));
        //  note file data.
        netSM.data = new byte[Message.MAX_SEND_SIZE];
        while (byteRead < netSM.dataLength) {
            Arrays.fill(netSM.data, (byte) 0x00);
            int r = buf.read(netSM.data, 0, netSM.data.length);
            if (r <= 0)
                break;
            byteRead += r;
            // A full chunk is written whole and a shorter last chunk only for r bytes; e.g. with a
            // 1024-byte chunk, a 2500-byte file goes out as 1024, 1024 and 452.
            if (r == netSM.data.length)
                netOS.write(netSM.data);
            else
                netOS.write(netSM.data, 0, r);
            netOS.flush();
        }
        netOS.flush();
    }

    private Message.NetSendMessage sendMsg;
    // Send the trial count to the server
    private void sendTrialsCount(BufferedOutputStream netOS, int TrialsCount) throws IOException{
        sendMsg.msgID = Message.MESSAGE_SEND_TOTAL_COUNT;
        sendMsg.bAck = 0x00;
        // The payload length is the int size reported by Util, and the payload is the encoded
        // count.
        sendMsg.dataLength = Util.getSizeofInteger();
        sendMsg.data = Converter.intToByteArray(TrialsCount);
        sendMessage(netOS, sendMsg);
    }

    private void sendFiles(BufferedOutputStream netOS, List<List<File>> TrialsFiles) throws IOException{

        for (List<File> files: TrialsFiles){
            // The trial name is the parent directory of the trial's first file when the path has
            // more than two parts. E.g. "/a/b/Lamp/x.txt" splits into "", "a", "b", "Lamp",
            // "x.txt" and gives "Lamp"; "x.txt" alone gives "x".
            String[] itemPathName = files.get(0).getPath().split("/");
            // Runs in every case, so each trial's list must be non-empty and its first file name
            // must contain ".txt", or substring throws.
            String theProductName = files.get(0).getName().substring(0, files.get(0).getName().lastIndexOf(".txt"));
            if (itemPathName.length > 2) {
                theProductName = itemPathName[itemPathName.length - 2];

            }
            sendMsg.msgID = Message.MESSAGE_SEND_FOLDER_NAME;
            sendMsg.bAck = 0x00;
            // The length is counted in UTF-16LE bytes, e.g. "Lamp" is 8 bytes.
            sendMsg.dataLength = theProductName.getBytes("UTF-16LE").length;
            sendMsg.data = theProductName.getBytes("UTF-16LE");
            sendMessage(netOS, sendMsg);

            for (File file : files) {
                FileInputStream is = new FileInputStream(file);
                BufferedInputStream buf = new BufferedInputStream(is);

                sendMsg.msgID = Message.MESSAGE_SEND_FILENAME;
                sendMsg.bAck = 0x00;
                sendMsg.dataLength = file.getName().getBytes("UTF-16LE").length;
                sendMsg.data = file.getName().getBytes("UTF-16LE");
                sendMessage(netOS, sendMsg);

                sendMsg.msgID = Message.MESSAGE_SEND_FILE_DATA;
                sendMsg.bAck = 0x00;
                // The file size is cast to int, so files must stay below 2 GB for the length field
                // to be correct.
                sendMsg.dataLength = (int) file.length();
                sendData(buf, netOS, sendMsg);



                is.close();

                buf.close();
            }
        }
        // The end marker has ack 1 and a single data byte of 1.
        sendMsg.msgID = Message.MESSAGE_SEND_END;
        sendMsg.bAck = 0x01;
        sendMsg.dataLength = 1;
        sendMsg.data = new byte[1];
        sendMsg.data[0] = 0x01;
        sendMessage(netOS, sendMsg);
    }

    private void sendDisconnect(BufferedOutputStream netOS) throws IOException {
        // Reuses the shared sendMsg and declares a data length of 0.
        sendMsg.msgID = Message.MESSAGE_SEND_DISCONNECT;
        sendMsg.bAck = 0x00;
        sendMsg.dataLength = 0;
        sendMsg.data = new byte[1];
        sendMessage(netOS, sendMsg);
    }
}
