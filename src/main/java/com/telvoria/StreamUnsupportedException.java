package com.telvoria;

/** 服务端不接受流式请求（HTTP 400 且错误体含 stream / sse / event-stream 字样）。 */
public final class StreamUnsupportedException extends Exception {}
