"""Stand-in for the Mac that Quick1X's scripts command, not a Mac: answers as
sudo, networksetup, profiles and ipconfig (the scripts beside this file), as far
as the scripts use them, keeping its state in the folder $Q1X_MAC_STATE
(default /tmp/quick1x-mac). The admin password is $Q1X_MAC_ADMIN_PASSWORD.

An installed profile is what lets -setairportnetwork join its SSID, or
authenticates the Ethernet device; a joined or authenticated device is what
gives getifaddr an address. sudo adds to the file ps in the state folder every
command line in the process list as it runs, which any local user may read."""
import os
import plistlib
import shutil
import sys

STATE = os.environ.get("Q1X_MAC_STATE", "/tmp/quick1x-mac")
PROFILES = os.path.join(STATE, "profiles")
WIFI, ETHERNET = "en0", "en1"


def fail(message):
    sys.stderr.write(message + "\n")
    sys.exit(1)


def installed_payloads():
    for name in sorted(os.listdir(PROFILES)) if os.path.isdir(PROFILES) else []:
        with open(os.path.join(PROFILES, name), "rb") as f:
            yield from plistlib.load(f)["PayloadContent"]


def sudo(args):
    with open(os.path.join(STATE, "ps"), "a") as ps:
        for pid in filter(str.isdigit, os.listdir("/proc")):
            try:
                with open("/proc/%s/cmdline" % pid, "rb") as cmdline:
                    ps.write(cmdline.read().replace(b"\0", b" ").decode(errors="replace") + "\n")
            except OSError:
                pass
    password = None
    while args and args[0].startswith("-"):
        option = args.pop(0)
        if option == "-k":
            if os.path.exists(os.path.join(STATE, "sudo-cached")):
                os.remove(os.path.join(STATE, "sudo-cached"))
            return
        if option == "-S":
            password = sys.stdin.readline().rstrip("\n")
        elif option == "-p":
            args.pop(0)
    admin = os.environ.get("Q1X_MAC_ADMIN_PASSWORD")
    if password is None or not admin or password != admin:
        fail("Sorry, try again.")
    open(os.path.join(STATE, "sudo-cached"), "w").close()
    if args:
        os.environ["Q1X_MAC_ROOT"] = "1"
        os.execvp(args[0], args)


def networksetup(args):
    if args == ["-listallhardwareports"]:
        for port, device in (("Wi-Fi", WIFI), ("Ethernet", ETHERNET)):
            print("\nHardware Port: %s\nDevice: %s\nEthernet Address: 02:00:00:00:00:0%s" % (port, device, device[-1]))
    elif len(args) >= 3 and args[0] == "-setairportnetwork":
        if args[1] != WIFI:
            fail("%s is not a Wi-Fi interface." % args[1])
        if not any(p.get("PayloadType") == "com.apple.wifi.managed" and p.get("SSID_STR") == args[2]
                   for p in installed_payloads()):
            fail("Could not find network %s." % args[2])
        with open(os.path.join(STATE, "joined-" + WIFI), "w") as f:
            f.write(args[2])
    else:
        fail("networksetup stand-in: unsupported %s" % args)


def profiles(args):
    if len(args) != 3 or args[:2] != ["-I", "-F"]:
        fail("profiles stand-in: unsupported %s" % args)
    if os.environ.get("Q1X_MAC_ROOT") != "1":
        fail("profiles: this command requires root privileges")
    try:
        with open(args[2], "rb") as f:
            profile = plistlib.load(f)
        if profile["PayloadType"] != "Configuration" or not all(
                p["PayloadType"] and p["PayloadUUID"] for p in profile["PayloadContent"]):
            raise ValueError("not a configuration profile")
    except Exception as e:
        fail("profiles: the profile is not valid: %s" % e)
    os.makedirs(PROFILES, exist_ok=True)
    shutil.copy(args[2], os.path.join(PROFILES, profile["PayloadUUID"] + ".mobileconfig"))


def ipconfig(args):
    if len(args) != 2 or args[0] != "getifaddr":
        fail("ipconfig stand-in: unsupported %s" % args)
    if args[1] == WIFI and os.path.exists(os.path.join(STATE, "joined-" + WIFI)):
        print("127.0.0.2")
    elif args[1] == ETHERNET and any(p.get("PayloadType") == "com.apple.firstactiveethernet.managed"
                                     for p in installed_payloads()):
        print("127.0.0.3")
    else:
        sys.exit(1)


if __name__ == "__main__":
    os.makedirs(STATE, exist_ok=True)
    {"sudo": sudo, "networksetup": networksetup, "profiles": profiles, "ipconfig": ipconfig}[sys.argv[1]](sys.argv[2:])
