create table customer (
	id int not null auto_increment primary key,
	name varchar(100)
)
/
insert into customer (name) values ('Ann')
