"""Stand-in for AWS: the small part of CBOR (RFC 8949) that CloudWatch's rpc-v2-cbor protocol uses."""
import struct


def _head(major, n):
    if n < 24:
        return bytes([major << 5 | n])
    for extra, fmt in ((24, ">B"), (25, ">H"), (26, ">I"), (27, ">Q")):
        if n < 1 << (8 * struct.calcsize(fmt)):
            return bytes([major << 5 | extra]) + struct.pack(fmt, n)
    raise ValueError(n)


def dumps(value):
    if value is None:
        return b"\xf6"
    if value is True or value is False:
        return b"\xf5" if value else b"\xf4"
    if isinstance(value, int):
        return _head(0, value) if value >= 0 else _head(1, -1 - value)
    if isinstance(value, float):
        return b"\xfb" + struct.pack(">d", value)
    if isinstance(value, str):
        data = value.encode()
        return _head(3, len(data)) + data
    if isinstance(value, bytes):
        return _head(2, len(value)) + value
    if isinstance(value, (list, tuple)):
        return _head(4, len(value)) + b"".join(dumps(v) for v in value)
    if isinstance(value, dict):
        return _head(5, len(value)) + b"".join(dumps(k) + dumps(v) for k, v in value.items())
    raise TypeError(type(value))


def loads(data):
    value, _ = _read(data, 0)
    return value


_BREAK = object()


def _read(data, pos):
    initial = data[pos]
    pos += 1
    major, info = initial >> 5, initial & 31
    if initial == 0xFF:
        return _BREAK, pos
    if major == 7:
        if info == 20:
            return False, pos
        if info == 21:
            return True, pos
        if info in (22, 23):
            return None, pos
        if info == 25:
            return _half(struct.unpack_from(">H", data, pos)[0]), pos + 2
        if info == 26:
            return struct.unpack_from(">f", data, pos)[0], pos + 4
        if info == 27:
            return struct.unpack_from(">d", data, pos)[0], pos + 8
        raise ValueError("simple value %d" % info)
    if info < 24:
        n = info
    elif info == 31:
        n = None
    else:
        size = 1 << (info - 24)
        n = int.from_bytes(data[pos:pos + size], "big")
        pos += size
    if major == 0:
        return n, pos
    if major == 1:
        return -1 - n, pos
    if major in (2, 3):
        if n is None:
            chunks = []
            while True:
                chunk, pos = _read(data, pos)
                if chunk is _BREAK:
                    break
                chunks.append(chunk)
            return ("" if major == 3 else b"").join(chunks), pos
        raw = bytes(data[pos:pos + n])
        return (raw.decode() if major == 3 else raw), pos + n
    if major == 4:
        items = []
        while n is None or len(items) < n:
            item, pos = _read(data, pos)
            if item is _BREAK:
                break
            items.append(item)
        return items, pos
    if major == 5:
        result = {}
        while n is None or len(result) < n:
            key, pos = _read(data, pos)
            if key is _BREAK:
                break
            result[key], pos = _read(data, pos)
        return result, pos
    if major == 6:
        return _read(data, pos)
    raise ValueError("major type %d" % major)


def _half(bits):
    sign = -1.0 if bits & 0x8000 else 1.0
    exponent, fraction = (bits >> 10) & 0x1F, bits & 0x3FF
    if exponent == 0:
        return sign * fraction * 2.0 ** -24
    if exponent == 31:
        return sign * float("inf") if fraction == 0 else float("nan")
    return sign * (1 + fraction / 1024.0) * 2.0 ** (exponent - 15)
