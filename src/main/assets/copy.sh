#!/system/bin/sh
cp /data/opt/etc/nsswitch.conf /data/opt/etc/passwd /data/opt/etc/resolv.conf /system/etc/
