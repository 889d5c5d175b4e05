create table root_item (id int)
