live stream 102
