/*
 * Holds outgoing messages, either Strings or byte arrays, in a shared static FIFO queue and writes
 * them to the socket that DMSSocketClient provides whenever it reports connected and open. Each
 * addToQueue tries to send at once, and flush retries whatever is still held. The send is
 * synchronized so that only one thread drains at a time, and a message leaves the queue only once
 * its write succeeds.
 */
package com.calvodex.appgateway.server.components.buffer;

import com.calvodex.appgateway.server.components.connection.primary.wmsnioclient.DMSSocketClient;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageBuffer
{
    private static final Logger LOGGER = Logger.getLogger(MessageBuffer.class.getName());
    public static Queue<Object> buffer = new LinkedBlockingQueue<Object>();
    
    public static void addToQueue(Object message)
    {
        buffer.add(message);
        sendToPAM();
    }
    
    public static void flush()
    {
        sendToPAM();
    }
    
    private static synchronized void sendToPAM()
    {
        // When the client is not connected or its socket is closed, nothing is sent and messages
        // simply wait in the queue.
        if (DMSSocketClient.getIsAGPSMConnected() && (DMSSocketClient.getAGPAMSocket().isConnectionOpen()))
        {
            while (!buffer.isEmpty())
            {
                Object message = buffer.peek();
                
                try
                {
                    if (message instanceof String)
                    {
                        DMSSocketClient.getAGPAMSocket().write((String) message);
                    }
                    else
                    {
                        DMSSocketClient.getAGPAMSocket().write((byte[]) message);
                    }
                    // The message is removed only after the write returns, so a failed message
                    // stays at the head and is retried first, which keeps the order.
                    buffer.poll();
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    // keep the message queued for the next flush
                    break;
                }
            }
        }
    }

}
