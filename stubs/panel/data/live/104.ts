live stream 104
