timeshift 101
