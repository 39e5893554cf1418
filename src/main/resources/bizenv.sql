create table if not exists td_s_bizenv (
    PARAM_NAME varchar(100) not null,
    PARAM_VALUE varchar(1000),
    PARAM_TYPE char(1),
    STATE char(1)
);
create table if not exists td_s_static (
    TYPE_ID varchar(100) not null,
    DATA_ID varchar(100) not null
);
