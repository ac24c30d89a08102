#!/usr/bin/env python3
"""Stand-ins for the three servers the TV app talks to, so it can be tried and tested on this machine.

- Store server (PCC) stand-in: HTTP on 127.0.0.1:8090. POST /tv/login and /tv/heartUpload take
  {"account", "clientDeviceNO"}; the "sign" header must be the MD5 of the body followed by the
  account's password (stubs/accounts.json). Login answers the account's board page as data.domain.
- Speech service stand-in (tts.example): HTTPS on 127.0.0.1:443. POST
  /speechsynthesis/voice/getForKds makes an MP3 of the request's txt with espeak-ng and lame and
  answers it Base64-encoded in result.voice.
- Log server stand-in (storeapi.vendor.example): the same HTTPS port. POST /pos/v1/Log/SendFile
  takes the multipart upload, checks account and password, and keeps the file in target/stub-uploads.

The HTTPS certificate is the build's target/stub.p12, which the tests' JVM trusts. Each request is
printed on one line. Run from the project folder: python3 stubs/servers.py
"""
import base64
import hashlib
import json
import os
import ssl
import subprocess
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
STORE_PORT = 8090
HTTPS_PORT = 443
KEYSTORE = os.path.join(ROOT, "target", "stub.p12")
UPLOAD_DIR = os.path.join(ROOT, "target", "stub-uploads")
MAX_SPEECH_BYTES = 1024  # the speech service refuses longer texts


def accounts():
    with open(os.path.join(ROOT, "stubs", "accounts.json"), encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, payload, note=""):
        body = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        shown = {k: v for k, v in payload.items() if k != "result"}
        print(f"{self.command} {self.path} {note} -> {json.dumps(shown, ensure_ascii=False)}", flush=True)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        route = {
            "/tv/login": self.store,
            "/tv/heartUpload": self.store,
            "/speechsynthesis/voice/getForKds": self.speech,
            "/pos/v1/Log/SendFile": self.log_file,
        }.get(self.path)
        if route is None:
            self.send_error(404)
            print(f"{self.command} {self.path} -> 404", flush=True)
            return
        route(body)

    def store(self, body):
        text = body.decode("utf-8")
        sign = self.headers.get("sign", "")
        note = f"{text} sign={sign}"
        account = accounts().get(json.loads(text).get("account"))
        if account is None:
            return self.answer({"code": 1001, "msg": "账号不存在"}, note)
        if hashlib.md5((text + account["password"]).encode("utf-8")).hexdigest() != sign:
            return self.answer({"code": 1002, "msg": "签名错误"}, note)
        if self.path == "/tv/login":
            return self.answer({"code": 0, "msg": "ok", "data": {"domain": account["domain"]}}, note)
        self.answer({"code": 0, "msg": "ok"}, note)

    def speech(self, body):
        txt = json.loads(body.decode("utf-8")).get("txt", "")
        note = f"txt={txt[:80]}"
        if not txt or len(txt.encode("utf-8")) > MAX_SPEECH_BYTES:
            return self.answer({"code": 400, "msg": "文本为空或过长"}, note)
        with tempfile.TemporaryDirectory() as work:
            wav, mp3 = os.path.join(work, "voice.wav"), os.path.join(work, "voice.mp3")
            subprocess.run(["espeak-ng", "-v", "cmn", "-w", wav, txt], check=True)
            subprocess.run(["lame", "--quiet", wav, mp3], check=True)
            with open(mp3, "rb") as f:
                voice = base64.b64encode(f.read()).decode()
        self.answer({"code": 0, "msg": "ok", "result": {"voice": voice}}, f"{note} mp3={len(voice)} chars")

    def log_file(self, body):
        boundary = self.headers.get("Content-Type", "").split("boundary=")[-1].encode()
        fields, file_name, content = {}, None, b""
        for part in body.split(b"--" + boundary)[1:-1]:
            head, _, data = part[2:-2].partition(b"\r\n\r\n")
            disposition = head.decode("utf-8").split("\r\n")[0]
            if 'filename="' in disposition:
                file_name, content = disposition.split('filename="')[1].split('"')[0], data
            else:
                fields[disposition.split('name="')[1].split('"')[0]] = data.decode("utf-8")
        note = f"account={fields.get('account')} file={file_name} {len(content)} bytes"
        account = accounts().get(fields.get("account"))
        if account is None or account["password"] != fields.get("password") or not file_name:
            return self.answer({"status": "fail", "msg": "账号或密码错误"}, note)
        os.makedirs(UPLOAD_DIR, exist_ok=True)
        with open(os.path.join(UPLOAD_DIR, os.path.basename(file_name)), "wb") as f:
            f.write(content)
        self.answer({"status": "success"}, note)


def main():
    store = ThreadingHTTPServer(("127.0.0.1", STORE_PORT), Handler)
    https = ThreadingHTTPServer(("127.0.0.1", HTTPS_PORT), Handler)
    with tempfile.NamedTemporaryFile(suffix=".pem") as pem:
        subprocess.run(["openssl", "pkcs12", "-in", KEYSTORE, "-nodes", "-passin", "pass:changeit", "-out", pem.name],
                       check=True, capture_output=True)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(pem.name)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    print(f"stubs ready: store http://localhost:{STORE_PORT}, speech and log https on port {HTTPS_PORT}", flush=True)
    store.serve_forever()


if __name__ == "__main__":
    main()
