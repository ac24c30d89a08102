#!/usr/bin/env python3
"""A stand-in for the POS: sends one TvOperate JSON to the TV's data port (8899), then closes.

Usage: python3 stubs/pos_sender.py '<TvOperate JSON>' [host]   (host: localhost unless given)
"""
import socket
import sys

DATA_PORT = 8899

with socket.create_connection((sys.argv[2] if len(sys.argv) > 2 else "localhost", DATA_PORT)) as connection:
    connection.sendall(sys.argv[1].encode("utf-8"))
    connection.shutdown(socket.SHUT_WR)
print("sent", sys.argv[1])
