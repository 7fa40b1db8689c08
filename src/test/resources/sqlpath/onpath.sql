select 42 answer from dual;
