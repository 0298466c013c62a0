#!/usr/bin/env python3
"""Stand-in for the app's API server (api.sclient.example, api.client-service.example) and for
the VPN areas' login endpoints: HTTPS on 127.0.0.1:443 (the login is a POST form), and one TCP
listener on ip:443 for each online area. The data file (version, accounts, areas) is read again on every request.

Usage: api.py DATA_FILE CERT KEY
"""
import json
import socket
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA, CERT, KEY = sys.argv[1:4]
sessions = {}   # caller's address -> the area its open VPN session is on
listeners = {}  # area ip -> listening socket
lock = threading.Lock()


def load():
    with open(DATA, encoding="utf-8") as f:
        data = json.load(f)
    online = {a["ip"] for a in data["areas"] if a["online"] == 1}
    with lock:
        for ip in online - listeners.keys():
            listeners[ip] = socket.create_server((ip, 443))
            threading.Thread(target=accept, args=(listeners[ip],), daemon=True).start()
        for ip in listeners.keys() - online:
            listeners[ip].shutdown(socket.SHUT_RDWR)  # wakes its accept(), which keeps it open
            listeners.pop(ip).close()
    return data


def area_of(data, ip):
    return next((a for a in data["areas"] if a["ip"] == ip and a["online"] == 1), None)


def accept(server):
    while True:
        try:
            conn, _ = server.accept()
        except OSError:
            return
        threading.Thread(target=vpn_session, args=(conn,), daemon=True).start()


def vpn_session(conn):
    """LOGIN user passwd -> OK (session held) or ERR reason. Dropped when the area goes offline."""
    with conn:
        ip, peer = conn.getsockname()[0], conn.getpeername()[0]
        words = conn.makefile(encoding="utf-8").readline().split()
        data = load()
        if len(words) != 3 or words[0] != "LOGIN" or account(data, words[1], words[2]) is None:
            conn.sendall("ERR 账号或密码错误\n".encode())
            return
        area = area_of(data, ip)
        if area is None:
            conn.sendall("ERR 地区不在线\n".encode())
            return
        conn.sendall(b"OK\n")
        sessions[peer] = area
        conn.settimeout(1)
        try:
            while area_of(load(), ip):
                try:
                    if not conn.recv(64):
                        break
                except socket.timeout:
                    pass
        finally:
            sessions.pop(peer, None)


def account(data, name, passwd):
    return next((a for a in data["accounts"] if a["name"] == name and a["passwd"] == passwd), None)


class Api(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_POST(self):
        """The login, from the url-encoded form in the body."""
        if urlparse(self.path).path != "/client/login":
            return self.send_error(404)
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        user = account(load(), form.get("name"), form.get("passwd"))
        if user is None:
            self.reply({"status": 401, "info": "账号或密码错误"})
        else:
            self.reply({"status": 200, "info": "登录成功",
                        "data": {k: user[k] for k in ("max_conn", "end_time", "drop_im")}})

    def do_GET(self):
        url = urlparse(self.path)
        data = load()
        if url.path == "/client/version":
            body = {"data": data["version"]}
        elif url.path == "/client/narea":
            body = data["areas"]
        elif url.path == "/client/ip":
            area = sessions.get(self.client_address[0])
            body = {"name": area["name"], "ip": area["ip"]} if area else {"name": "本机", "ip": self.client_address[0]}
        else:
            return self.send_error(404)
        self.reply(body)

    def reply(self, body):
        raw = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


if __name__ == "__main__":
    load()
    httpd = ThreadingHTTPServer(("127.0.0.1", 443), Api)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(CERT, KEY)
    httpd.socket = tls.wrap_socket(httpd.socket, server_side=True)
    print("api stand-in listening on 127.0.0.1:443", flush=True)
    httpd.serve_forever()
