/*
 * Holds outgoing messages in a thread-safe FIFO queue. addMessage skips a message when one with
 * the same cmd, pgn and da is already queued, while addMessages appends without that check.
 */
package com.gardarix.myclasses;

import com.gardarix.data.MyType;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageQueue {
    private volatile ConcurrentLinkedQueue<MyType.TMessage> mQueue = new ConcurrentLinkedQueue<>();

    // check repeat message in queue and add
    public void addMessage(MyType.TMessage message){
        boolean addRequired = true;
        for (MyType.TMessage msg : getMessages()) {
            if (msg.cmd == message.cmd && msg.pgn == message.pgn && msg.da == message.da) {
                addRequired = false;
                break;
            }
        }

        if(addRequired){
            mQueue.add(message);
        }
    }

    public void addMessages(Collection<MyType.TMessage> messageCollection){
        mQueue.addAll(messageCollection);
    }

    public void clear(){
        mQueue.clear();
    }

    public boolean isEmpty(){
        return mQueue.isEmpty();
    }


    /**
     * Returns the live queue, not a copy, so callers iterating it see concurrent additions and
     * removals.
     */
    public ConcurrentLinkedQueue<MyType.TMessage> getMessages(){
        return mQueue;
    }

    public MyType.TMessage getMessage(){
        // poll removes the head and returns null when the queue is empty.
        return mQueue.poll();
    }
}
