/* e-mail, lookups and orders */
alter table customer add column email varchar(100)
/
create index customer_name_idx on customer (name)
/
create table orders (id int, customer_id int)
/
alter table orders add constraint orders_customer_fk foreign key (customer_id) references customer (id)
