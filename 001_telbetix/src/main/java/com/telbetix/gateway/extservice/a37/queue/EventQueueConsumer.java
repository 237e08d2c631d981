/*
 * Sends queued messages from a background thread. While active, it reads the oldest queue entry,
 * parses it from JSON into a GtwMessage and sends it. init must run before start, and stopThread
 * ends the loop after its current pass.
 */
package com.telbetix.gateway.extservice.a37.queue;

import com.google.gson.Gson;
import com.telbetix.gateway.models.message.GtwMessage;

public class EventQueueConsumer extends Thread {
    private A37EventQueueService queueService;
    /**
     * Volatile, so the loop sees a stopThread call made from another thread.
     */
    private volatile boolean active = true;
    private Gson gson;

    public void init( A37EventQueueService queueService) {
        this.queueService = queueService;
        gson = new Gson();
    }

    @Override
    public void run() {
        while (active) {
            // Backs off for 100 ms when the queue is empty or the microservice is not ready.
            if (!queueService.getQueue().isEmpty() && queueService.getA37Wrapper().getMicroserviceDefinition().isReady()) {
                byte[] peek = queueService.getQueue().peek();
                if (peek != null) {
                    // The bytes are decoded with the platform default charset.
                    GtwMessage message = gson.fromJson(new String(peek), GtwMessage.class);
                    // the message is removed from the queue only once it has been sent
                    if (queueService.getA37Wrapper().sendMessage(message))
                        queueService.getQueue().dequeue();
                }
                try {
                    synchronized (this) {
                        // If a send fails, the head entry stays queued and is retried after this
                        // 10 ms pause.
                        this.wait(10);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, so the loop goes on until stopThread clears the
                    // flag.
                    queueService.getA37Wrapper().logError(e);
                }
            } else {
                try {
                    synchronized (this) {
                        this.wait(100);
                    }
                } catch (InterruptedException e) {
                    queueService.getA37Wrapper().logError(e);
                }
            }
        }
    }
    public void stopThread(){
        active = false;
    }
}
