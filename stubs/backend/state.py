# Stand-in for the device API and update servers (which can't be had here): the state file
# shared by server.py and admin.py, read and written under a lock file, replaced atomically.
import contextlib, fcntl, json, os

EMPTY = {"codes": {}, "devices": {}, "release": None, "current": None}


@contextlib.contextmanager
def locked(path):
    """Yields the state dict; writes it back (atomic rename) when the block ends without error."""
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    with open(path + ".lock", "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        st = json.loads(json.dumps(EMPTY))
        if os.path.exists(path):
            with open(path) as f:
                st.update(json.load(f))
        before = json.dumps(st, sort_keys=True)
        yield st
        if json.dumps(st, sort_keys=True) != before:
            with open(path + ".tmp", "w") as f:
                json.dump(st, f, indent=1, ensure_ascii=False)
            os.replace(path + ".tmp", path)
