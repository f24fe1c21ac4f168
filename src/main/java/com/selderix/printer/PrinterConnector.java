package com.selderix.printer;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;

/**
 * Client for the local print server socket named PrinterLocalServerSocket. It holds one
 * LocalSocket at a time and is not synchronized, so callers must serialize use; PrinterSDK does
 * this through a synchronized method.
 */
public class PrinterConnector {
    public final static String TAG = "selderix_printer";
    public LocalSocket client = null;
    public enum PrinterResult {
        PRINTER_OK,
        PRINTER_COVER_OPEN,
        PRINTER_NO_PAPER,
        PRINTER_PAPER_ERROR,
        PRINTER_NOT_CONNECT,
        PRINTER_CHARSET_NOT_SUPPORT,
        PRINTER_UNKOWN_ERROR
    }

    /*
     * Judgment whether PrintServer is on line
     */
    public boolean isConnected(){
        if (client != null)
            return client.isConnected();
        else
            return false;
    }

    /*
     * open PrintServer
     */
    public boolean open() {
        // Drops any earlier socket first, so reopening never leaves a second connection open.
        this.close();
        Log.e(TAG, "printer.open");
        client = new LocalSocket();
        try {
            LocalSocketAddress localSocketAddress = new LocalSocketAddress("PrinterLocalServerSocket");
            client.connect(localSocketAddress);
            Log.e(TAG, "client.connect");
        } catch (Exception e) {
            Log.d(TAG, "Printer open:" + e);
            e.printStackTrace();
        }
        return isConnected();
    }

    /*
     * close PrintServer
     */
    public void close(){
        try {
            if (client != null) {
                client.close();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        // Cleared even when close() threw, so isConnected() reports false afterwards.
        client = null;
    }

    /**
     * clean garbage data of pipe
     */
    public void flush(){
        try{
            if(client == null||!isConnected()){
                Log.e(TAG, "flush failed, client is not connected");
                return;
            }
            // Discards already buffered bytes without blocking, in chunks of at most 4096, so a
            // later status reply is not mixed with old data. It stops as soon as available() is 0,
            // so bytes still in flight are kept.
            while(client.getInputStream().available()>0){
                byte[] rspbuf = new byte[4096];
                int len = client.getInputStream().available();
                if(len > 4096)
                    len = 4096;
                client.getInputStream().read(rspbuf, 0, len);
            }
        }catch(IOException e){
            Log.e(TAG, "flush e: " + e);
            e.printStackTrace();
        }
    }

    /*
     * write raw bytes to the print server.
     * @param data input param write : byte[]
     * @param len input param  data len
     * @return True for success and false for failure
     */
    public boolean write(byte[] data, int len) {

        if (client == null || !isConnected()) {
            Log.e(TAG, "write failed, client is not connected");
            return false;
        } else {
            try {
                // len must lie within data.length; an out-of-range len throws instead of returning
                // false, and only IOException becomes false.
                client.getOutputStream().write(data,0,len);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

    }

    /*
     * write text data, framed by GZIPFrame, to the print server.
     * @param text input param
     * @return True for success and false for failure
     */
    public boolean write(String text){
        if (client == null || !isConnected()) {
            Log.e(TAG, "write failed, client is not connected");
            return false;
        } else {
            try {
                // Text is encoded with the platform default charset, then framed by GZIPFrame
                // before sending; a null text ends up returning false.
                byte[] buf = GZIPFrame.codec(text.getBytes());
                return write(buf, buf.length);
            } catch (Exception e) {
                 e.printStackTrace();
            }
            return false;
        }
    }

    /*
     * read data from the print server, the socket read timeout is set to 50ms
     * @param outbuf output param out  read buffer
     * @param outlen input param  read max buffer len
     * @param timeout input param  timeout unit:ms
     * @return -1 not connected; 0 timeout; >0 :data len read
     */
    public int read(byte[] outbuf, int outlen, int timeout) {
        int len = 0;
        int curlen = 0;
        if (client == null || !isConnected()) {
            Log.e(TAG, "read failed, client is not connected");
            return -1;
        } else {
            long tm = System.currentTimeMillis();
            try {
                // The 50 ms socket timeout makes each read return, so the overall timeout below is
                // checked; it stays set on this socket, and a failing call is only logged.
                client.setSoTimeout(50); // set read time out:50ms
            } catch (IOException e) {
                e.printStackTrace();
            }
            while (true) {
                try {
                    // Fills outbuf from curlen onward. A timeout, an error or end of stream counts
                    // as no data and the loop keeps waiting.
                    len = client.getInputStream().read(outbuf, curlen, outlen-curlen);
                } catch (IOException e) {
                    e.printStackTrace();
                    len = 0;
                }
                if (len > 0) {
                    curlen += len;
                    if (curlen >= outlen) {
                        break;
                    }
                }
                // Returns once outlen bytes arrived or more than timeout ms passed, with whatever
                // was gathered; e.g. timeout 1000 and 3 of 4 bytes received returns 3.
                long nowtm = System.currentTimeMillis() - tm;
                if (nowtm > timeout) {
                    break;
                }
            }
        }
        return curlen;
    }

    /*
     * write the status command and read the status of the printer
     * default timeout 1000ms.
     * return the status of printer
     */
    public PrinterResult status() {
        // Sends the two-byte status command and expects a 4-byte reply that starts with 0x1D;
        // rsp[2] holds the status bits.
        byte[] rsp = new byte[4];
        byte[] tmp = new byte[] { 0x1D, (byte)0x99 };
        write(tmp,tmp.length);
        int rsp_len = read(rsp, 4, 1000);
        Log.d(TAG, "rsp_len:" + rsp_len);
        Log.d(TAG, "rsp:" + bytesToHex(rsp));
        // A short reply, including -1 when not connected, is reported as unknown error.
        if (rsp_len != 4) {
            return PrinterResult.PRINTER_UNKOWN_ERROR;
        }
        if(rsp[0] != (byte)0x1D){
            return PrinterResult.PRINTER_UNKOWN_ERROR;
        }
        // Bits are checked in this order and the first match wins: 0x01 no paper, 0x02 cover open,
        // 0x40 paper error. E.g. rsp[2] = 0x03 gives PRINTER_NO_PAPER.
        if ((rsp[2] & (1)) != 0) {
            return PrinterResult.PRINTER_NO_PAPER;
        }
        if ((rsp[2] & (0x02)) != 0) {
            return PrinterResult.PRINTER_COVER_OPEN;
        }
        if ((rsp[2] & (0x40)) != 0) {
            return PrinterResult.PRINTER_PAPER_ERROR;
        }
        return PrinterResult.PRINTER_OK;
    }

    /**
     * Two-digit upper-case hex of the unsigned byte, e.g. -1 gives "FF" and 0x0A gives "0A".
     */
    private static String byteToHex(byte b){
        String hex = Integer.toHexString(b & 0xFF);
        if(hex.length() < 2){
            hex = "0" + hex;
        }
        hex = hex.toUpperCase();
        return hex;
    }
    /**
     * Hex digits are joined without separators; null or empty input gives "".
     */
    private static String bytesToHex(byte[] data){
        StringBuffer hex=new StringBuffer();
        if(data!=null && data.length>0){
            for(int i=0;i<data.length;i++){
                hex.append(byteToHex(data[i]));
            }
        }
        return hex.toString();
    }
}
