#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible LLM / embedding / rerank server and for Vanna (no model can run here).

Every answer is computed from the request only, so the same request always gets the same answer.
  POST /v1/chat/completions   OpenAI chat form, also `stream: true` (SSE chunks, then `data: [DONE]`)
  POST /v1/embeddings         hashed character bigrams, L2-normalised
  POST /v1/rerank             {query, documents, top_n} -> {results: [{index, relevance_score}]}
  GET  /v1/models             one model
  GET  /api/v0/generate_sql   Vanna's form -> {"type": "sql", "text": ...}
Start: python3 server.py [--port 18080] [--dim 1024]   (or env STUB_LLM_PORT / STUB_EMBED_DIM)
"""
import argparse
import hashlib
import json
import math
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

MODEL = "stub-model"
EMBED_DIM = 1024
NEGATION = re.compile(r"不要|不得|禁止|不能|请勿|do not|don't|never|without", re.I)
QUOTED_LINE = re.compile(r'^(?:[^"\n]{0,8}[:：])?\s*"(.+)"\s*$')  # `"q"` or `用户问："q"` on its own line
SQL_START = re.compile(r"\b(select|with)\b", re.I)
NAME_MARK = re.compile(r"\*\*([A-Za-z_][A-Za-z0-9_]*)\*\*")  # tools listed as **name** in a prompt


def text_of(content):
    """Message content is a string or a list of parts {type: text, text}."""
    if isinstance(content, list):
        return "\n".join(p.get("text") or "" for p in content if isinstance(p, dict))
    return content or ""


def last_line(text):
    lines = [l.strip() for l in text.splitlines() if l.strip()]
    return lines[-1] if lines else ""


def quoted_question(text):
    """The question a router/summary prompt quotes on a line of its own, else the last line."""
    hits = [m.group(1).strip() for m in map(QUOTED_LINE.match, text.splitlines()) if m]
    return hits[-1] if hits else last_line(text)


def asks_for(system, word):
    """True if some sentence of the system prompt mentions `word` without forbidding it."""
    return any(word in s.upper() and not NEGATION.search(s) for s in re.split(r"[。！？!?\n]", system))


def named_tool(q, names):
    """The tool name that occurs first in q (longest on a tie), else None."""
    hits = []
    for n in set(names):
        m = re.search(r"(?<![A-Za-z0-9_])" + re.escape(n) + r"(?![A-Za-z0-9_])", q)
        if m:
            hits.append((m.start(), -len(n), n))
    return min(hits)[2] if hits else None


def sql_of(q):
    """The question itself, starting at its SELECT/WITH if it contains one."""
    m = SQL_START.search(q)
    return q[m.start():].strip() if m else q.strip()


def tokens(text):
    return max(1, len(text) // 4)


def chat_answer(body):
    """Returns (content, tool_calls)."""
    msgs = body.get("messages") or []
    system = "\n".join(text_of(m.get("content")) for m in msgs if m.get("role") in ("system", "developer"))
    user = next((text_of(m.get("content")) for m in reversed(msgs) if m.get("role") == "user"), "")
    q = last_line(user)
    if msgs and msgs[-1].get("role") == "tool":
        result = text_of(msgs[-1].get("content"))
        return "根据工具结果：" + (result[:800] + "…" if len(result) > 800 else result), None
    funcs = [t.get("function") or {} for t in body.get("tools") or []]
    tool = named_tool(q, [f.get("name") for f in funcs if f.get("name")])
    if tool:
        schema = next(f for f in funcs if f.get("name") == tool).get("parameters") or {}
        args = json.dumps({p: q for p in schema.get("required") or []}, ensure_ascii=False)
        call_id = "call_" + hashlib.sha1((tool + args).encode()).hexdigest()[:16]
        return None, [{"id": call_id, "type": "function", "function": {"name": tool, "arguments": args}}]
    if asks_for(system, "JSON"):
        names = [f.get("name") for f in funcs if f.get("name")] + NAME_MARK.findall(system + "\n" + user)
        q = quoted_question(user)
        chosen = named_tool(q, names)
        return json.dumps({"tool": chosen or "chit_chat", "params": {"question": q, "query": q},
                           "reason": "问题点名" if chosen else "闲聊"}, ensure_ascii=False), None
    if asks_for(system, "SQL"):
        return sql_of(q), None
    return "收到：" + quoted_question(user), None


def embed(text, dim):
    vec = [0.0] * dim
    t = " ".join(text.lower().split())
    for gram in [t[i:i + 2] for i in range(len(t) - 1)] or [t]:
        vec[int.from_bytes(hashlib.md5(gram.encode()).digest()[:4], "big") % dim] += 1.0
    norm = math.sqrt(sum(v * v for v in vec))
    return [v / norm for v in vec]  # never all zero: an empty text still hashes ""


def bigrams(text):
    t = " ".join(text.lower().split())
    return {t[i:i + 2] for i in range(len(t) - 1)} or {t}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_json(self, obj, status=200):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/api/v0/generate_sql":
            question = (parse_qs(url.query).get("question") or [""])[0]
            return self.send_json({"type": "sql", "text": sql_of(question)})
        if url.path.removeprefix("/v1") == "/models":
            return self.send_json({"object": "list", "data": [{"id": MODEL, "object": "model", "owned_by": "stub"}]})
        self.send_json({"error": {"message": "not found: " + url.path}}, 404)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw or b"{}")
        except ValueError as e:
            return self.send_json({"error": {"message": "bad JSON: %s" % e}}, 400)
        path = urlparse(self.path).path.removeprefix("/v1")
        if path == "/chat/completions":
            return self.chat(body, hashlib.sha1(raw).hexdigest()[:24])
        if path == "/embeddings":
            inputs = body.get("input")
            inputs = [inputs] if isinstance(inputs, str) else inputs or []
            dim = int(body.get("dimensions") or EMBED_DIM)
            used = sum(tokens(s) for s in inputs)
            return self.send_json({"object": "list", "model": body.get("model") or MODEL,
                                   "data": [{"object": "embedding", "index": i, "embedding": embed(s, dim)}
                                            for i, s in enumerate(inputs)],
                                   "usage": {"prompt_tokens": used, "total_tokens": used}})
        if path == "/rerank":
            qg = bigrams(body.get("query") or "")
            docs = [d.get("text", "") if isinstance(d, dict) else str(d) for d in body.get("documents") or []]
            scored = sorted(((i, len(qg & bigrams(d)) / len(qg)) for i, d in enumerate(docs)),
                            key=lambda r: (-r[1], r[0]))
            top_n = body.get("top_n") or len(scored)
            return self.send_json({"model": body.get("model") or MODEL,
                                   "results": [{"index": i, "relevance_score": s} for i, s in scored[:top_n]]})
        self.send_json({"error": {"message": "not found: " + self.path}}, 404)

    def chat(self, body, rid):
        content, calls = chat_answer(body)
        prompt = tokens("".join(text_of(m.get("content")) for m in body.get("messages") or []))
        done = tokens(content or json.dumps(calls))
        usage = {"prompt_tokens": prompt, "completion_tokens": done, "total_tokens": prompt + done}
        finish = "tool_calls" if calls else "stop"
        base = {"id": "chatcmpl-" + rid, "created": 0, "model": body.get("model") or MODEL}
        if not body.get("stream"):
            message = {"role": "assistant", "content": content}
            if calls:
                message["tool_calls"] = calls
            return self.send_json({**base, "object": "chat.completion", "usage": usage,
                                   "choices": [{"index": 0, "message": message, "finish_reason": finish}]})
        deltas = [{"role": "assistant", "content": ""}]
        if calls:
            deltas.append({"tool_calls": [{"index": i, **c} for i, c in enumerate(calls)]})
        else:
            deltas += [{"content": content[i:i + 16]} for i in range(0, len(content), 16)]
        chunks = [{**base, "object": "chat.completion.chunk",
                   "choices": [{"index": 0, "delta": d, "finish_reason": None}]} for d in deltas]
        chunks.append({**base, "object": "chat.completion.chunk", "usage": usage,
                       "choices": [{"index": 0, "delta": {}, "finish_reason": finish}]})
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        for event in [json.dumps(c, ensure_ascii=False) for c in chunks] + ["[DONE]"]:
            data = ("data: " + event + "\n\n").encode()
            self.wfile.write(b"%x\r\n%s\r\n" % (len(data), data))
        self.wfile.write(b"0\r\n\r\n")


def main():
    global EMBED_DIM
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=int(os.environ.get("STUB_LLM_PORT", 18080)))
    ap.add_argument("--dim", type=int, default=int(os.environ.get("STUB_EMBED_DIM", 1024)))
    args = ap.parse_args()
    EMBED_DIM = args.dim
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stub LLM server on http://127.0.0.1:%d (embedding dim %d)" % (args.port, EMBED_DIM), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
