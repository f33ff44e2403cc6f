/*
 * Routes up to four socket connections, each a SocketCon held in slot id, which must be 0 to 3;
 * incoming messages are passed on to native code through SocketMessageJni.
 */
package com.evmemex.flash;

public class Socket {
    public Socket(){
		SocketInitJni();
	}
    @Override
    protected void finalize(){
    	SocketUninitJni();
	}
	private SocketCon[] mSocketCon = new SocketCon[4];
	
	public void Connect(int id, String address, int port) {
		mSocketCon[id] = new SocketCon(id);
		mSocketCon[id].Connect(address, port);
	}

	public void Send(int id, byte[] buf) {
		if (mSocketCon[id] != null) {
			mSocketCon[id].Send(buf);
		}
	}

	public void Close(int id) {
		if (mSocketCon[id] != null) {
			mSocketCon[id].Close();
		}
	}

	public void SocketMessage(int id, int msgID, byte[] aBuffer, int aLength) {
		SocketMessageJni(id, msgID, aBuffer, aLength);
		// Message 2 also reaches the connection in that slot, and only after the native call has
		// returned.
		if (msgID == 2 && mSocketCon[id] != null){
			mSocketCon[id].isReaded();
		}
	}
	
	public native void SocketInitJni();
	public native void SocketUninitJni();
	public native void SocketMessageJni(int id, int msgID, byte[] aBuffer, int aLength);
}
