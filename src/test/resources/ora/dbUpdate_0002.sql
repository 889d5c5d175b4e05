create index customer_name_idx on customer (name);
/
create sequence customer_seq;
/
alter table customer add email varchar2(100);
/
create or replace view customer_v as select id, name from customer;
/
comment on column customer.email is 'mail address';
