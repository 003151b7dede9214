package com.quickblox.chat.request;

import com.quickblox.core.request.QBRequestGetBuilder;

/** Stand-in for the QuickBlox SDK: the order of a dialog's message history. */
public class QBMessageGetBuilder extends QBRequestGetBuilder {
}
