#!/usr/bin/env python3
"""A plain stand-in for a Dialog6 point-of-sale scale, the device these machines lack.

It is not the scale: it talks the scale's side of the Dialog6 records that the driver
in 001_posperlib sends and reads, on a pseudo-terminal in raw mode, so that the real
RXTX code opens a real port. It keeps GRAMS on the plate and answers until stopped.

    python3 stubs/dialog6_scale.py PATH GRAMS

PATH becomes a link to the pseudo-terminal. Name it to RXTX with the system property
gnu.io.rxtx.SerialPorts=PATH. Each time the driver closes the port, the stand-in asks
for authentication again.
"""
import errno
import os
import pty
import random
import select
import signal
import sys
import time
import tty

STX, ETX, EOT, ENQ, ACK, NAK, ESC = 0x02, 0x03, 0x04, 0x05, 0x06, 0x15, 0x1B


class Scale:
    def __init__(self, plate):
        self.plate = plate          # grams on the plate
        self.price = 0              # unit price in cents per kg
        self.tare = 0               # grams
        self.authenticated = False

    def answer(self, message):
        """Returns the bytes the scale sends back to one message of the driver."""
        if message == bytes([EOT, ENQ]):
            if not self.authenticated:
                rotations = '%X%X' % (random.randrange(16), random.randrange(16))
                return frame('11', '2' + rotations)
            return frame('02', '0' if self.underload() else '3', *self.weighing())
        fields = message[2:-1].decode('latin-1').split(chr(ESC))
        record = fields[0]
        if record == '10':
            self.authenticated = True
            return frame('11', '1')
        if record in ('01', '03', '05'):
            self.price = int(fields[1])
            if record != '01':
                self.tare = int(fields[2])
            if record == '05':
                print('text: ' + fields[3], flush=True)
            return bytes([ACK])
        if record == '71':
            return frame('72', '31' if self.underload() else '00', *self.weighing(), '%04d' % self.tare)
        if record == '38':
            # Status fields; the '3' at the end says that the scale weighs in the expected units.
            return frame('39', '0' * 14 + '3')
        return bytes([NAK])

    def underload(self):
        return self.plate < self.tare

    def weighing(self):
        """Net grams, cents per kg and total cents (rounded); below the tare, weight and total are zero."""
        net = max(self.plate - self.tare, 0)
        return '%05d' % net, '%06d' % self.price, '%06d' % ((net * self.price + 500) // 1000)


def frame(record, *fields):
    return bytes([STX]) + chr(ESC).join((record,) + fields).encode('latin-1') + bytes([ETX])


def messages(buffer):
    """Splits whole messages (<EOT><ENQ> or <EOT><STX>...<ETX>) off the buffer."""
    found = []
    while True:
        start = buffer.find(bytes([EOT]))
        if start < 0:
            return found, b''
        buffer = buffer[start:]
        if buffer[1:2] == bytes([ENQ]):
            found.append(buffer[:2])
            buffer = buffer[2:]
            continue
        end = buffer.find(bytes([ETX]))
        if len(buffer) < 2 or end < 0:
            return found, buffer
        found.append(buffer[:end + 1])
        buffer = buffer[end + 1:]


def send(master, data):
    # 9600 baud carry about one byte a millisecond.
    for byte in data:
        os.write(master, bytes([byte]))
        time.sleep(0.001)


def main():
    path, plate = sys.argv[1], int(sys.argv[2])
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.islink(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
    os.close(slave)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    scale = Scale(plate)
    buffer = b''
    try:
        while True:
            if not select.select([master], [], [], 1)[0]:
                continue
            try:
                buffer += os.read(master, 256)
            except OSError as e:
                if e.errno != errno.EIO:
                    raise
                # No one holds the port open: the next driver authenticates anew.
                scale.authenticated = False
                buffer = b''
                time.sleep(0.02)
                continue
            found, buffer = messages(buffer)
            for message in found:
                send(master, scale.answer(message))
    finally:
        os.remove(path)


if __name__ == '__main__':
    main()
