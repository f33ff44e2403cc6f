/*
 * Runs one TCP client connection and reports it, tagged with mId, to Global.gView.socketMessage as
 * numbered events. Connect opens the socket on its own thread and passes each received chunk
 * upward. It then polls until isReaded() is called before reading again into the same buffer. Send
 * writes on the caller's thread; Close shuts the socket and sets isClosed, after which no event is
 * delivered.
 */
package com.evmemex.flash;

import com.evmemex.third.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SocketCon {
    private java.net.Socket  mClient = null;
	private OutputStream mOutput = null;
	private int mId;
	private volatile boolean readed;
	private String mAddr;
	private int mPort;
	private boolean isClosed;

    public SocketCon(int id) {
        mId = id;
        isClosed = false;
    }

    // 0失败
    // 1连接成功
    // 2有数据发送
    // 3连接关闭
    private void sendMessage(int event,byte[] buf,int len) {
        // Once Close has run, every later event is dropped, including those the reader thread
        // raises when its read ends on the closed socket.
        if (isClosed) return;
        Global.gView.socketMessage(mId, event, buf, len);
    }

    public void isReaded() {
        readed = true;
    }

    public void Connect(String addr,int port) {
        mAddr = addr;
        mPort = port;
        new Thread() {
            public void run() {
                try {
                    mClient = new java.net.Socket(mAddr, mPort);
                    mOutput = mClient.getOutputStream(); // 获得连接的输出
                    sendMessage(1,null,0);
                    int receiveLen;
                    InputStream input = mClient.getInputStream();
                    final byte[] buf = new byte[2048];
                    while(mClient!=null && mClient.isConnected()) {
                        receiveLen = input.read(buf);
                        if(receiveLen == 0) continue;
                        // A negative count means the peer ended the stream, which leads to event 3
                        // and Close.
                        if (receiveLen < 0) break;
                        // Cleared before the event so the wait below only ends on an isReaded()
                        // call made for this chunk.
                        readed = false;
                        sendMessage(2,buf,receiveLen);
                        //-- wait readed
                        while(!readed) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Event 3 is sent before Close because Close sets isClosed, which would drop
                    // it.
                    sendMessage(3,null,0);
                    Close();
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.d("socket 断开");
                    sendMessage(0,null,0);
                }
            }
        }.start();
    }

    public void Send(byte buf[]) {
        try {
            // Until the reader thread has connected, mOutput is null and the data is dropped
            // without any event.
            if(mOutput!=null) {
                mOutput.write(buf);
                mOutput.flush();
            }
        } catch (IOException e) {
            sendMessage(0,null,0);
            e.printStackTrace();
        }
    }

    public void Close() {
        isClosed = true;
        try {
            if(mClient!=null) {
                mClient.shutdownInput();
                mClient.shutdownOutput();
                mClient.close();
            }
        } catch (IOException e) {
            sendMessage(0, null, 0);
            e.printStackTrace();
        } finally {
            // A failed shutdown, as on a reset socket, still closes it.
            try {
                if(mClient!=null) mClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
