-- customers
create table customer (
	id number primary key,
	name varchar2(100)
);
/
insert into customer (id, name) values (1, 'Ann');
