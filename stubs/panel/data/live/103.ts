live stream 103
