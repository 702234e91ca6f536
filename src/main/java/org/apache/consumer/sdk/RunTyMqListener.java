/*
 * Callback through which the application receives each fetched detail payload.
 */
package org.apache.consumer.sdk;

import org.apache.consumer.sdk.web.MsgResult;

public interface RunTyMqListener {

    void onMessage(MsgResult data);
}
