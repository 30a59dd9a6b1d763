# Stand-in for the AI receptionist's FastAPI backend, which can't be had here: serves on 127.0.0.1
# exactly the endpoints that the app's ApiClient calls, with the JSON names it reads, and runs a
# plain pipeline (no AI) on the test calls that it is given. Python 3's standard library only.
# Start: python3 stubs/backend.py [port]   (default 8000)
import json
import math
import re
import sys
import tempfile
import threading
import uuid
import wave
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

REFUSALS = {"no", "don't", "decline", "नहीं", "मत", "వద్దు", "లేదు"}
URGENT_WORDS = ("emergency", "urgent", "immediately")
CALLBACK_PHRASES = ("call me back", "call back", "callback")
NAME_PATTERNS = (r"my name is ([^\s.,!?।]+)", r"मेरा नाम ([^\s.,!?।]+)", r"నా పేరు ([^\s.,!?।]+)")
SAMPLE_RATE = 8000

calls = []  # newest last
lock = threading.Lock()
recordings = Path(tempfile.mkdtemp(prefix="backend-recordings-"))


def words(text):
    return re.findall(r"[^\s.,!?।]+", text.lower())


def process_call(caller_number, language, utterances):
    """Runs the stand-in pipeline on the caller's utterances and returns the stored call."""
    now = datetime.now().isoformat(timespec="seconds")
    call_id = uuid.uuid4().hex[:12]
    consent = "declined" if REFUSALS & set(words(utterances[0])) else "granted"
    said = " ".join(utterances).lower()
    urgent = any(w in said for w in URGENT_WORDS)
    name = next((m.group(1) for p in NAME_PATTERNS if (m := re.search(p, " ".join(utterances), re.I))), None)
    turns = [("assistant", "Hello, you have reached the AI receptionist. May I record this call?")]
    for i, utterance in enumerate(utterances):
        turns.append(("caller", utterance))
        if i == 0:
            reply = "Thank you, this call is being recorded." if consent == "granted" else "Understood, this call will not be recorded."
        else:
            reply = f'I have noted: "{utterance}"'
        turns.append(("assistant", reply))
    summary_words = " ".join(utterances[1:]).split()
    summary = " ".join(summary_words[:12]) + ("…" if len(summary_words) > 12 else "")
    duration = max(1, math.ceil(sum(len(words(u)) for u in utterances) * 0.4))
    path = None
    if consent == "granted":
        path = recordings / f"call_{call_id}.wav"
        with wave.open(str(path), "wb") as wav:
            wav.setnchannels(1)
            wav.setsampwidth(2)
            wav.setframerate(SAMPLE_RATE)
            wav.writeframes(b"\x00\x00" * SAMPLE_RATE * duration)
    call = {
        "id": call_id,
        "caller_number": caller_number,
        "caller_name": name,
        "started_at": now,
        "duration_seconds": duration,
        "summary": summary,
        "urgency": "emergency" if urgent else "normal",
        "detected_language": language,
        "consent_status": consent,
        "recording_status": "recording" if path else "not_recorded",
        "recording_storage_path": str(path.resolve()) if path else None,
        "callback_required": urgent or any(p in said for p in CALLBACK_PHRASES),
        "read": False,
        "transcripts": [
            {"id": f"{call_id}-{i}", "speaker": speaker, "content": content, "created_at": now}
            for i, (speaker, content) in enumerate(turns)
        ],
    }
    with lock:
        calls.append(call)
    return call


def summary_of(call):
    return {k: v for k, v in call.items() if k not in ("read", "transcripts")}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        with lock:
            if url.path == "/health":
                return self.send_json(200, {"status": "ok"})
            if url.path == "/api/dashboard/stats":
                today = datetime.now().date().isoformat()
                return self.send_json(200, {
                    "total_calls": len(calls),
                    "calls_today": sum(c["started_at"].startswith(today) for c in calls),
                    "unread_messages": sum(not c["read"] for c in calls),
                    "recorded_calls": sum(c["recording_status"] == "recording" for c in calls),
                    "emergency_calls": sum(c["urgency"] == "emergency" for c in calls),
                })
            if url.path == "/api/calls":
                limit = int(parse_qs(url.query).get("limit", ["50"])[0])
                return self.send_json(200, {"items": [summary_of(c) for c in reversed(calls)][:limit]})
            if len(parts) == 3 and parts[:2] == ["api", "calls"]:
                call = next((c for c in calls if c["id"] == parts[2]), None)
                if call is None:
                    return self.send_json(404, {"detail": "Call not found"})
                call["read"] = True
                return self.send_json(200, {**summary_of(call), "transcripts": call["transcripts"]})
            if len(parts) == 3 and parts[:2] == ["api", "recordings"]:
                path = next((Path(c["recording_storage_path"]) for c in calls
                             if c["recording_storage_path"] and Path(c["recording_storage_path"]).name == parts[2]), None)
                if path is None or not path.is_file():
                    return self.send_json(404, {"detail": "Recording not found"})
                data = path.read_bytes()
                self.send_response(200)
                self.send_header("Content-Type", "audio/wav")
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                return self.wfile.write(data)
        self.send_json(404, {"detail": "Not Found"})

    def do_POST(self):
        if urlparse(self.path).path != "/api/test/simulate-call":
            return self.send_json(404, {"detail": "Not Found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")
        except ValueError:
            return self.send_json(422, {"detail": "Body is not JSON"})
        utterances = body.get("caller_utterances") if isinstance(body, dict) else None
        if not utterances or not isinstance(utterances, list) or not all(isinstance(u, str) for u in utterances):
            return self.send_json(422, {"detail": "caller_utterances must be a non-empty list of strings"})
        call = process_call(str(body.get("caller_number", "Unknown")), str(body.get("language", "en")), utterances)
        self.send_json(200, {"call_id": call["id"]})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"Backend stand-in on http://127.0.0.1:{port}/ (recordings in {recordings})", flush=True)
    server.serve_forever()
