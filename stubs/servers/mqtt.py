"""A small MQTT 3.1.1 client over TCP (QoS 0), enough for the hub stand-in to talk to the broker."""
import socket
import struct
import threading


def _string(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def _packet(kind, body):
    length, encoded = len(body), b""
    while True:
        byte, length = length % 128, length // 128
        encoded += bytes([byte | (0x80 if length else 0)])
        if not length:
            return bytes([kind]) + encoded + body


class Client:
    def __init__(self, address, client_id, on_message):
        self.sock = socket.create_connection(address)
        self.on_message = on_message
        self.lock = threading.Lock()
        # CONNECT: protocol MQTT level 4, clean session, no keep-alive
        self.sock.sendall(_packet(0x10, _string("MQTT") + bytes([4, 0x02]) + struct.pack(">H", 0)
                                  + _string(client_id)))
        kind, _ = self._read()
        if kind != 0x20:
            raise ConnectionError("broker refused the connection")

    def _read_exact(self, count):
        data = b""
        while len(data) < count:
            chunk = self.sock.recv(count - len(data))
            if not chunk:
                raise ConnectionError("broker closed the connection")
            data += chunk
        return data

    def _read(self):
        kind = self._read_exact(1)[0]
        length, shift = 0, 0
        while True:
            byte = self._read_exact(1)[0]
            length += (byte & 0x7F) << shift
            shift += 7
            if not byte & 0x80:
                return kind, self._read_exact(length)

    def subscribe(self, topic):
        with self.lock:
            self.sock.sendall(_packet(0x82, struct.pack(">H", 1) + _string(topic) + bytes([0])))

    def publish(self, topic, payload):
        with self.lock:
            self.sock.sendall(_packet(0x30, _string(topic) + payload.encode("utf-8")))

    def loop_forever(self):
        while True:
            kind, body = self._read()
            if kind & 0xF0 == 0x30:
                topic_length = struct.unpack(">H", body[:2])[0]
                topic = body[2:2 + topic_length].decode("utf-8")
                offset = 2 + topic_length + (2 if kind & 0x06 else 0)
                self.on_message(topic, body[offset:].decode("utf-8"))
