#!/usr/bin/env python3
"""Stand-in for the rank-list platform server that ULRankList calls (the real one can't be had here).

Keeps the rank lists in memory and answers the SDK's GET requests
  /?signkey=..&platform=..&appid=..&channel=..&data=<URL-encoded JSON>
with {"code":1,"msg":...}, or {"code":0,"msg":"<why>"} for an unknown cmd or bad data.
Usage: python3 stubs/rank_list_server.py [PORT]   (default: the port of the shipped config's base url)
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CONFIG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources",
                      "norrovia_config.json")

ranks = {}  # rankid -> {uid: {"score": number, "data": str}}
lock = threading.Lock()


def number(value):
    n = float(value)
    return int(n) if n.is_integer() else n


def player(uid, user, rank):
    return json.dumps({"uid": uid, "score": user["score"], "rank": rank, "data": user["data"]})


def set_scores(info, uids_key, scores_key, datas_key=None):
    uids, scores = info[uids_key], info[scores_key]
    datas = info[datas_key] if datas_key else [None] * len(uids)
    if not uids or len(uids) != len(scores) or len(uids) != len(datas):
        raise ValueError("%s, %s%s differ in length or are empty" % (uids_key, scores_key,
                                                                    ", " + datas_key if datas_key else ""))
    users = ranks.setdefault(str(info["rankid"]), {})
    for uid, score, data in zip(uids, scores, datas):
        user = users.setdefault(str(uid), {"score": 0, "data": "{}"})
        user["score"] = number(score)
        if data is not None:
            user["data"] = data
    return "ok"


def ranked(info, keep):
    """Each kept user of one list as the JSON string the SDK reads; rank is the 1-based place,
    highest score first (REVRANGE)."""
    users = sorted(ranks.get(str(info["rankid"]), {}).items(), key=lambda item: (-item[1]["score"], item[0]))
    return {uid: player(uid, user, rank) for rank, (uid, user) in enumerate(users, 1) if keep(uid, rank)}


def get_by_uid(info):
    wanted = {str(uid) for uid in info["uidarry"]}
    return ranked(info, lambda uid, rank: uid in wanted)


def get_by_rank(info):
    first, last = (int(r) for r in info["rankarry"])
    return ranked(info, lambda uid, rank: first <= rank <= last)


def get_user_num(info):
    return {str(rankid): len(ranks.get(str(rankid), {})) for rankid in info["rankidarry"]}


COMMANDS = {
    "/set/setPlayerInfoWithScoreArray": lambda info: set_scores(info, "uidarray", "scorearray", "dataarray"),
    "/set/modifyScoreByArry": lambda info: set_scores(info, "uidarry", "scorearry"),
    "/get/getPlayerInfoByUid": get_by_uid,
    "/get/getPlayerInoByRankid": get_by_rank,
    "/get/getUserNumInRank": get_user_num,
}


def answer(raw_path):
    query = parse_qs(urlsplit(raw_path).query)
    if "data" not in query:
        return {"code": 0, "msg": "no data"}
    try:
        data = json.loads(query["data"][0])
        command = COMMANDS.get(data.get("cmd"))
        if command is None:
            return {"code": 0, "msg": "unknown cmd: %s" % data.get("cmd")}
        with lock:
            return {"code": 1, "msg": command(data["info"])}
    except (ValueError, KeyError, TypeError, AttributeError) as e:
        return {"code": 0, "msg": "bad data: %r" % e}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = json.dumps(answer(self.path)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    if len(sys.argv) > 1:
        port = int(sys.argv[1])
    else:
        with open(CONFIG, encoding="utf-8") as f:
            port = urlsplit(json.load(f)["s_sdk_rank_list_base_url"]).port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("rank-list server stand-in on http://localhost:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
