"""Stand-in for the AWS IoT endpoint (wss://...iot.us-east-1.amazonaws.com/mqtt): takes the MQTT
web socket and relays its bytes to the MQTT broker (Debian's mosquitto), which does the MQTT work.
The SigV4 signature in the URL is not checked."""
import base64
import hashlib
import socket
import ssl
import struct
import threading

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


def read_exact(sock, count):
    data = b""
    while len(data) < count:
        chunk = sock.recv(count - len(data))
        if not chunk:
            raise ConnectionError("closed")
        data += chunk
    return data


def read_frame(sock):
    first, second = read_exact(sock, 2)
    length = second & 0x7F
    if length == 126:
        length = struct.unpack(">H", read_exact(sock, 2))[0]
    elif length == 127:
        length = struct.unpack(">Q", read_exact(sock, 8))[0]
    mask = read_exact(sock, 4) if second & 0x80 else None
    payload = read_exact(sock, length)
    if mask:
        payload = bytes(b ^ mask[i % 4] for i, b in enumerate(payload))
    return first & 0x0F, payload


def frame(opcode, payload):
    header = bytes([0x80 | opcode])
    if len(payload) < 126:
        header += bytes([len(payload)])
    elif len(payload) < 65536:
        header += bytes([126]) + struct.pack(">H", len(payload))
    else:
        header += bytes([127]) + struct.pack(">Q", len(payload))
    return header + payload


def relay(client, broker_address):
    request = b""
    while b"\r\n\r\n" not in request:
        chunk = client.recv(4096)
        if not chunk:
            return
        request += chunk
    headers = {}
    for line in request.split(b"\r\n")[1:]:
        if b":" in line:
            key, value = line.split(b":", 1)
            headers[key.strip().lower().decode()] = value.strip().decode()
    accept = base64.b64encode(hashlib.sha1((headers["sec-websocket-key"] + GUID).encode()).digest()).decode()
    reply = ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
             "Sec-WebSocket-Accept: %s\r\n" % accept)
    if "sec-websocket-protocol" in headers:
        reply += "Sec-WebSocket-Protocol: %s\r\n" % headers["sec-websocket-protocol"].split(",")[0].strip()
    client.sendall((reply + "\r\n").encode())
    broker = socket.create_connection(broker_address)
    send_lock = threading.Lock()

    def broker_to_client():
        try:
            while True:
                data = broker.recv(65536)
                if not data:
                    break
                with send_lock:
                    client.sendall(frame(0x2, data))
        except OSError:
            pass
        finally:
            stop(client)

    pump = threading.Thread(target=broker_to_client, daemon=True)
    pump.start()
    try:
        while True:
            opcode, payload = read_frame(client)
            if opcode == 0x8:
                break
            if opcode == 0x9:
                with send_lock:
                    client.sendall(frame(0xA, payload))
            elif opcode in (0x0, 0x1, 0x2):
                broker.sendall(payload)
    except (OSError, ConnectionError):
        pass
    finally:
        stop(broker)
        pump.join()
        broker.close()
        client.close()


def stop(sock):
    """Ends both directions of a socket that another thread may still read or write: that thread
    sees the end, and the socket is closed only once no thread uses it, so that its number can't
    go to a new connection while it is still read or written."""
    try:
        socket.socket.shutdown(sock, socket.SHUT_RDWR)
    except OSError:
        pass


def serve(address, port, certs, broker_address):
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(certs + "/cert.pem", certs + "/key.pem")
    listener = socket.socket()
    listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    listener.bind((address, port))
    listener.listen()

    def accept_loop():
        while True:
            connection, _ = listener.accept()
            try:
                client = context.wrap_socket(connection, server_side=True)
            except (OSError, ssl.SSLError):
                connection.close()
                continue
            threading.Thread(target=relay, args=(client, broker_address), daemon=True).start()

    threading.Thread(target=accept_loop, daemon=True).start()
    print("iot endpoint listening on %s:%d" % (address, port), flush=True)
