#!/usr/bin/env bash
# 在本机启动一个 ftp 服务器（Debian 的 vsftpd，端口21），本地用户 ftpsync/ftpsync，根目录是它的家目录，
# 里面有 upload 和 down 两个目录，供 FTPService 和 example/deploy/conf/ftpConf.xml 使用；重复运行无害
# bash example/ftpd.sh stop 按记下的 pid 停掉它启动的 vsftpd（测试要用 127.0.0.1:21）
set -e
if [ "$1" = stop ]; then
	[ -f /tmp/vsftpd-report.pid ] && kill "$(cat /tmp/vsftpd-report.pid)" && rm /tmp/vsftpd-report.pid
	exit 0
fi
command -v vsftpd >/dev/null 2>&1 || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq vsftpd >/dev/null; }
id ftpsync >/dev/null 2>&1 || useradd -m -s /bin/bash ftpsync
echo ftpsync:ftpsync | chpasswd
mkdir -p ~ftpsync/upload ~ftpsync/down /var/run/vsftpd/empty
chown ftpsync:ftpsync ~ftpsync/upload ~ftpsync/down
cat > /tmp/vsftpd-report.conf <<CONF
listen=YES
listen_address=127.0.0.1
local_enable=YES
write_enable=YES
chroot_local_user=YES
allow_writeable_chroot=YES
pam_service_name=vsftpd
secure_chroot_dir=/var/run/vsftpd/empty
background=NO
CONF
pgrep -x vsftpd >/dev/null || { setsid nohup vsftpd /tmp/vsftpd-report.conf >/dev/null 2>&1 & echo $! > /tmp/vsftpd-report.pid; }
echo "vsftpd on 127.0.0.1:21, user ftpsync, home $(echo ~ftpsync)"
