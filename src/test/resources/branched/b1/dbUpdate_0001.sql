create table branch_item (id int)
