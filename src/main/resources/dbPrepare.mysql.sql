create table database_version{0} (
	version int not null
)
/
create table database_upgrade_status{0} (
	rowid int not null auto_increment primary key,
	upgrade_start datetime not null,
	upgrade_end datetime null,
	hostname varchar(255),
	threadname varchar(255),
	target_version int
)
