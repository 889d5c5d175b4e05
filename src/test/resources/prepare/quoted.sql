create table note{0} (note varchar2(20))
/
insert into note{0} (note) values ('it''s')
