create table database_version{0} (
	version number not null
)
/
create table database_upgrade_status{0} (
	upgrade_start timestamp not null,
	upgrade_end timestamp,
	hostname varchar2(255),
	threadname varchar2(255),
	target_version number
)
