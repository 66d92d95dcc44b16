#!/system/bin/sh
echo '#!/system/bin/sh' > /system/etc/install-recovery.sh
echo '/system/bin/sh /data/opt/optware-init.sh &' >> /system/etc/install-recovery.sh
