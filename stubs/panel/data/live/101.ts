live stream 101
